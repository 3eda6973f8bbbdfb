/*
 * Renders a save button that stores the edited title and summary as the current activity and then
 * leaves editing mode.
 */
package dev.companion.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SaveButton(
    scope: CoroutineScope,
    vm: ChatViewModel,
    title: MutableState<String>,
    summary: MutableState<String>,
    editing: MutableState<Boolean>,
) {
    // The button stays disabled while the title is blank or only whitespace.
    val enabled = titleOf(title).isNotBlank()
    // The lambda reads title and summary when clicked, so it saves the latest text even though it
    // is remembered only per scope and vm.
    val save: () -> Unit = remember(scope, vm) {
        {
            scope.launch {
                try {
                    vm.repository.setCurrentActivity(titleOf(title), summaryOf(summary))
                    // Editing is turned off only after the repository call returns without
                    // throwing.
                    setEditing(editing, false)
                } catch (error: Exception) {
                    vm.notice.value = error.message
                }
            }
        }
    }
    TextButton(save, enabled = enabled) {
        Text("保存", softWrap = false, overflow = TextOverflow.Ellipsis)
    }
}
