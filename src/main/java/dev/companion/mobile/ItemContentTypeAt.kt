package dev.companion.mobile

/**
 * Same index-to-item adapter as itemKeyAt, for content types. An out-of-range index throws.
 */
fun itemContentTypeAt(
    items: List<Any?>,
    contentType: (Any?) -> Any?,
): (Int) -> Any? = { index ->
    contentType(items[index])
}
