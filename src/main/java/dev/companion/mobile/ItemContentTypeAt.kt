/*
 * Turns a per-item content-type function into an index lookup through items[index]; an
 * out-of-range index throws.
 */
package dev.companion.mobile

import org.json.JSONObject

fun itemContentTypeAt(
    items: List<Any?>,
    contentType: (Any?) -> Any?,
): (Int) -> Any? = { index ->
    contentType(items[index])
}

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
 override fun invoke(index: Int): Any? = contentType(items[index])
}
