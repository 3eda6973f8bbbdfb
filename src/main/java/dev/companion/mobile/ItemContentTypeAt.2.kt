package dev.companion.mobile

import org.json.JSONObject

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
 /**
  * Same lookup as ItemKeyAt, but a null content type is allowed.
  */
 override fun invoke(index: Int): Any? = contentType(items[index])
}
