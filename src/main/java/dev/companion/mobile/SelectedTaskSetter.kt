/*
 * Stores each given task in selectedTask, replacing any earlier one; it never clears it.
 */
package dev.companion.mobile

import androidx.compose.runtime.MutableState

internal class SelectedTaskSetter(private val selectedTask: MutableState<String?>) : (String) -> Unit
{
    override fun invoke(task: String) {
        selectedTask.value = task
    }    
}
