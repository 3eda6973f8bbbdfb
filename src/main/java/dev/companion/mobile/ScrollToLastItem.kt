/*
 * Animates to the last list item; an empty list makes the target index zero.
 */
package dev.companion.mobile

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToLastItem(listState: LazyListState) {
    val lastIndex = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    listState.animateScrollToItem(lastIndex)
}
