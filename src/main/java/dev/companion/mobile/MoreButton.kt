/*
 * Renders a list-item button that asks the view model to fetch earlier observations.
 */
package dev.companion.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MoreButton(vm: ChatViewModel, more: MutableState<Boolean>) {
    // Keyed on vm only, so the same lambda survives recomposition. On click it requests
    // observations before the current observationsNextBefore cursor and passes the result to
    // setMore.
    val loadMore: () -> Unit = remember(vm) {
        {
            vm.execute {
                setMore(more, vm.repository.loadObservations(vm.repository.observationsNextBefore.value))
            }
        }
    }
    TextButton(loadMore) { Text("加载更早观察") }
}
