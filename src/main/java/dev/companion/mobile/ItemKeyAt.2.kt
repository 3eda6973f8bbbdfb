package dev.companion.mobile

import org.json.JSONObject

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
 /**
  * Fails for an index outside items; key must return non-null.
  */
 override fun invoke(index: Int): Any = key(items[index])
}
