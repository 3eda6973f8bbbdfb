package dev.companion.mobile

/**
 * A single null result covers all items, whatever their class.
 */
class ItemTypeFunction(
    private val items: List<Any>
) :(Int)->Any? {
    // Items share no content type; the lookup only checks the index.
    override operator fun invoke(index: Int): Any? {
      items[index]
      return null
    }
}
