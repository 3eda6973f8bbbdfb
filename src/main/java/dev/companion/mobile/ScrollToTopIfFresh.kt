/*
 * Suspend callable that animates the list to item 0 when the freshReady flag captured at
 * construction is true, and otherwise returns at once.
 */
package dev.companion.mobile

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class ScrollToTopIfFresh(
    private val freshReady: Boolean,
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (freshReady) listState.animateScrollToItem(0)
    }
}
