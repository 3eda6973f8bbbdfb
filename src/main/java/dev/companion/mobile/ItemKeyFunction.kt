/*
 * Maps an index to a key by passing the index and items[index] to key.
 */
package dev.companion.mobile

class ItemKeyFunction(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) :(Int)->Any {
      override operator fun invoke(index: Int): Any {
        return key(index, items[index])
      }
}
