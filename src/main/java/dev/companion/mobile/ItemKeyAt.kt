package dev.companion.mobile

/**
 * Turns a per-item key into a per-index one. The index must be within items, or the lookup throws.
 */
fun itemKeyAt(items: List<Any?>, key: (Any?) -> Any?): (Int) -> Any? = { index ->
    key(items[index])
}
