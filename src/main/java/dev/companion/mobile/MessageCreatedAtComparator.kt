/*
 * Orders messages by createdAt parsed as instants, not as raw strings.
 */
package dev.companion.mobile

import java.time.Instant

private class MessageCreatedAtComparator : Comparator<MessageItem> {
  override fun compare(first: MessageItem, second: MessageItem): Int = compareValues(
    Instant.parse(first.createdAt),
    Instant.parse(second.createdAt),
  )
}
