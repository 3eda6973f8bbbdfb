/*
 * Renders one chat row for a lazy list: an optional time separator, then the message bubble behind
 * a long-press handler, then recording, note, task and observation references, a version-history
 * button and a rewrite-status line. The row changes no screen state itself. Taps either write into
 * MutableState holders owned by the caller (correction target, image preview, profile, selected
 * note or task, version target) or call ChatViewModel methods. Because it reads the companion,
 * mode and rewrite-job State values during composition, the row recomposes when any of them
 * change.
 */
package dev.companion.mobile

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/** Ids of the note and task a message refers to, as WorkReferences and TaskReference hand them on. */
typealias NoteId = String
typealias TaskId = String

/**
 * Keeps the screen's shared state holders together so that a lazy item block can call one instance
 * with its scope and row index.
 */
@OptIn(ExperimentalFoundationApi::class)
class CompanionScreenMessageItem(
    private val items: List<MessageItem>,
    private val messages: List<MessageItem>,
    private val vm: ChatViewModel,
    private val correctionTarget: MutableState<MessageItem?>,
    private val imagePreview: MutableState<String?>,
    private val showProfile: MutableState<Boolean>,
    private val companionState: State<JSONObject>,
    private val mode: State<String>,
    private val selectedNote: MutableState<NoteId?>,
    private val selectedTask: MutableState<TaskId?>,
    private val versionTarget: MutableState<MessageItem?>,
    private val rewriteJobs: State<Map<String, JSONObject>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be valid for items, because direct indexing throws when it is out of
        // range.
        val item = items[i]
        scope.apply {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The previous entry comes from messages, not items, at index i minus one. For the
                // first row getOrNull yields null, so showTimeSeparator gets a null earlier
                // timestamp.
                val previous = messages.getOrNull(i - 1)
                if (showTimeSeparator(previous?.createdAt, item.createdAt)) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                        Text(
                            formatTime(item.createdAt), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.testTag("time-separator").background(MaterialTheme.colorScheme.background.copy(alpha = .9f), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                }
                // Messages flagged local have clicking disabled, so they can never become the
                // correction target.
                Box(
                    // Long press picks the message as correction target; plain clicks do nothing
                    Modifier.testTag("message-${item.id}").combinedClickable(
                        enabled = !item.local,
                        onLongClickLabel = "消息操作",
                        onLongClick = { correctionTarget.value = item },
                        onClick = {}
                    ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The companion name falls back to the default literal when the companion JSON
                    // has no name key. The together flag is true only when mode is exactly
                    // "together".
                    MessageBubble(
                        item,
                        vm.repository,
                        { vm.retryFailedMessage(item) },
                        { vm.regenerateFromMessage(item) },
                        { imagePreview.value = it },
                        { showProfile.value = true },
                        companionState.value.optString("name", "小安"),
                        mode.value == "together",
                        DiscardAction(vm, item),
                    )
                }
                // The recording card appears only for messages that carry a recording.
                item.recording?.let { RecordingCard(item, vm.repository, it) }
                // These callbacks only store the chosen note or task id, and the caller decides
                // what to open for it.
                WorkReferences(item, { selectedNote.value = it })
                TaskReference(vm, item, { selectedTask.value = it })
                ObservationReferences(vm, item)
                // Only messages that have a rewrite id get a version-history button, and it hands
                // the message to versionTarget.
                if (item.rewriteId != null) {
                    TextButton(
                        onClick = { versionTarget.value = item },
                        contentPadding = PaddingValues(horizontal = 42.dp, vertical = 0.dp)
                    ) { Text("版本历史") }
                }
                // Scans every rewrite job and keeps the last one whose message_id matches, in the
                // map's iteration order. If two jobs name the same message, the one iterated later
                // decides what is shown.
                val activeJob = rewriteJobs.value.values.lastOrNull { it.optString("message_id") == item.id }
                // Any other status, such as a finished job, shows nothing. For example, "running"
                // shows the in-progress line, while "failed" shows the line saying the original
                // text is kept.
                if (activeJob != null && activeJob.optString("status") in listOf("queued", "running", "failed")) {
                    Text(
                        if (activeJob.optString("status") == "failed") "改写未完成，原话保留" else "正在改写这条回复…",
                        fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 42.dp)
                    )
                }
            }
        }
    }
}
