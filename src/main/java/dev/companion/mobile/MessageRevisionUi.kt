/*
 * Shows a bottom sheet of actions for one chat message and then a dialog that previews and
 * confirms the chosen revision. Picking an action sets the action state, which starts a preview
 * load from the repository. The preview JSON supplies the removed count, a notice, the
 * conversation count, the starting text and the token that confirmation sends back through revise.
 * While a save runs, the dialog can't be dismissed or edited. A 409 failure reloads the preview,
 * so the user confirms again against the updated scope.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageRevisionDialog(
    message: MessageItem,
    repository: ChatRepository,
    onDismiss: () -> Unit,
) {
    // Null keeps the action sheet on screen, while "edit", "rewrite" or "delete" switches to the
    // dialog. This value also keys the preview load below.
    val action = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    val content = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on the action, so the preview loads once when an action is picked and again only if
    // the action changes. The null check skips the load while the sheet is showing.
    LaunchedEffect(action.value) {
        val current = action.value ?: return@LaunchedEffect
        try {
            val draft = repository.revisionPreview(message, current)
            preview.value = draft
            // Seeds the editable text from the preview, so the edit field starts with the server's
            // draft instead of the message object's text.
            content.value = draft.optString("content")
        } catch (exception: Exception) {
            error.value = exception.message ?: "读取失败，请稍后重试"
        }
    }
    if (action.value == null) {
        ModalBottomSheet(onDismissRequest = onDismiss) {
            VoiceMessageAction(message, repository, onDismiss)
            TextButton(
                { action.value = "edit" },
                Modifier
                    .fillMaxWidth()
                    .testTag("edit-message"),
            ) {
                Text("编辑这条消息")
            }
            // Rewrite is offered only for a completed assistant message that has a parent or a
            // reply id. User messages and unfinished replies get just edit and delete.
            if (
                message.role == "assistant" &&
                message.status == "completed" &&
                (message.parentId != null || message.replyId != null)
            ) {
                TextButton(
                    { action.value = "rewrite" },
                    Modifier
                        .fillMaxWidth()
                        .testTag("regenerate-message"),
                ) { Text("改写这条回复") }
            }
            TextButton(
                { action.value = "delete" },
                Modifier
                    .fillMaxWidth()
                    .testTag("delete-message"),
            ) { Text("删除并从此处继续") }
            Spacer(Modifier.navigationBarsPadding().height(12.dp))
        }
        // Returning here keeps the sheet and the dialog from ever being composed together in one
        // pass.
        return
    }
    val mode = action.value
    // The else branch covers "delete", the only other value the sheet buttons set.
    val title = when (mode) {
        "edit" -> if (message.role == "user") "编辑并重新回复" else "编辑她的回复"
        "rewrite" -> "改写这条回复"
        else -> "删除并从此处继续"
    }
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text(title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The spinner shows only while nothing has arrived. After a failed load it
                // disappears and only the error text remains, with confirm still disabled.
                if (preview.value == null && error.value == null) CircularProgressIndicator()
                preview.value?.let { draft ->
                    val removed = draft.optInt("removed_count")
                    if (mode == "rewrite") {
                        Text(draft.optString("notice"))
                    } else {
                        Text(
                            "将清除 $removed 条受影响的消息，停止相关回复，并从这里接续。" +
                                "相关摘要、自动记忆与相伴场景会一起回退或重新整理。" +
                                "独立观察记录会保留，屏幕采集继续。",
                        )
                    }
                    // A count of 2 or more adds a warning that the change reaches content carried
                    // into other conversations. A count of 1 adds nothing.
                    if (draft.optInt("conversation_count") > 1) {
                        Text("影响包含其他话题中接续的相伴内容。")
                    }
                    if (mode == "edit") {
                        OutlinedTextField(
                            value = content.value,
                            onValueChange = { content.value = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 120.dp, max = 300.dp)
                                .testTag("revision-content"),
                            enabled = !saving.value,
                            label = { Text("消息正文") },
                        )
                        if (message.role == "assistant" && message.mode == "together") {
                            Text("用「」括起对白，其余文字显示为叙述。")
                        }
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                {
                    // Setting saving first disables confirm, cancel and the text field at once,
                    // which blocks a second submit. Confirm is enabled only with a loaded preview.
                    // In edit mode it also needs non-blank text or at least one attachment, so
                    // blank text with one attachment is still accepted.
                    saving.value = true
                    error.value = null
                    scope.launch {
                        try {
                            // The non-null assertions rely on the enabled rule above: confirm can
                            // only be pressed once a preview exists, and an action is always set
                            // in this branch. The preview's token is sent back with the action and
                            // text.
                            repository.revise(
                                message,
                                action.value!!,
                                preview.value!!.getString("token"),
                                content.value,
                            )
                            onDismiss()
                        } catch (failure: Exception) {
                            error.value = failure.message ?: "修改失败，请稍后重试"
                            // A conflict means the conversation changed; reload the preview so the user can confirm again.
                            if (failure is ApiFailure && failure.status == 409) {
                                // runCatching keeps a failed reload from throwing out of the
                                // handler. In that case the original failure message stays shown.
                                runCatching {
                                    repository.revisionPreview(message, action.value!!)
                                }.getOrNull()?.let {
                                    preview.value = it
                                    error.value = "对话有新变化，已更新影响范围。请检查后再次确认。"
                                }
                            }
                            // Reset only on failure. On success onDismiss closes the dialog
                            // instead.
                            saving.value = false
                        }
                    }
                },
                Modifier.testTag("confirm-revision"),
                enabled = preview.value != null && !saving.value &&
                    (mode != "edit" || content.value.isNotBlank() || message.attachments.isNotEmpty()),
            ) { Text(if (saving.value) "正在保存" else "确认") }
        },
        dismissButton = {
            TextButton(
                onDismiss,
                enabled = !saving.value,
            ) { Text("取消") }
        },
        modifier = Modifier.imePadding(),
    )
}
