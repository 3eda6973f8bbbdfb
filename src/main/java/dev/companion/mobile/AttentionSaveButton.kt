/*
 * Sends the edited goal and focus to the attention endpoint in a coroutine, stores the response as
 * the repository's current activity, and closes the editor; any exception leaves the editor open
 * and puts its message in the view model's notice.
 */
package dev.companion.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun AttentionSaveButton(
    scope: CoroutineScope,
    vm: ChatViewModel,
    goal: MutableState<String>,
    focus: MutableState<String>,
    purposeEdit: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            scope.launch {
                try {
                    val body = JSONObject()
                        .put("goal", goal.value)
                        .put("focus", focus.value)
                    // The server answers with the updated activity state
                    vm.repository.currentActivity.value = vm.repository.api.json("PUT", "/api/v1/vision/attention", body)
                    // Runs only after the request returns, so a failed save keeps edit mode on.
                    purposeEdit.value = false
                } catch (error: Exception) {
                    vm.notice.value = error.message
                }
            }
        },
        content = { Text("保存选择") },
    )
}
