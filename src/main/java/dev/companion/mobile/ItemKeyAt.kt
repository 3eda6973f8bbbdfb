/*
 * Adapts a per-item key function to an index lookup; the class form requires non-null keys.
 */
package dev.companion.mobile

import org.json.JSONObject

fun itemKeyAt(items: List<Any?>, key: (Any?) -> Any?): (Int) -> Any? = { index ->
    key(items[index])
}

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
 override fun invoke(index: Int): Any = key(items[index])
}
