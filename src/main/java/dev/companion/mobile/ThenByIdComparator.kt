/*
 * Wraps a comparator and breaks its ties by message id, so equal timestamps still sort in a fixed
 * order.
 */
package dev.companion.mobile

private class ThenByIdComparator(private val comparator: Comparator<MessageItem>) : Comparator<MessageItem> {
  override fun compare(first: MessageItem, second: MessageItem): Int =
    comparator.compare(first, second).takeIf { it != 0 } ?: compareValues(first.id, second.id)
}
