/*
 * Draws the chat composer area: chips for quoted observations, thumbnails for picked images, a
 * progress strip for the reply in flight, an amend banner, and an input row with attach, song,
 * text and send controls. Values held as State are read during composition, so changes to them
 * recompose this area. In contrast, active, plan and amendTask are plain values fixed when the
 * object is built, which is why CompanionScreenBodyContent builds a new instance and invokes it on
 * each recomposition. The attach, song and send enable rules all read the same busy, images,
 * quotes and amend state. Sending passes the text to vm.send, whose callback clears the draft and
 * scrolls the message list to its end.
 */
package dev.companion.mobile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements a composable function type, so an instance is called like a lambda; it keeps no state
 * of its own and only reads or writes the states handed in.
 */
class CompanionScreenContent(
    private val quotedObservations: State<List<String>>,
    private val vm: ChatViewModel,
    private val observationRows: State<Map<String, JSONObject>>,
    private val images: State<List<String>>,
    private val active: MessageItem?,
    private val imagePreview: MutableState<String?>,
    private val plan: JSONObject?,
    private val amendTarget: State<String?>,
    private val amendTask: JSONObject?,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val orderSong: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val busy: State<Boolean>,
    private val composerFocused: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.navigationBarsPadding().padding(horizontal = 12.dp).padding(top = 8.dp, bottom = 8.dp)
        ) {
            if (quotedObservations.value.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chips follow the order of quotedObservations, and tapping one asks the view
                    // model to open that observation's detail.
                    items(quotedObservations.value) { oid ->
                        val row = observationRows.value[oid]
                        // Each id looks up its loaded row. A missing row or a blank observation
                        // shows the fixed placeholder, and the text is cut to 42 characters after
                        // that fallback is applied.
                        QuotedRefChip(
                            oid = oid,
                            title = "观察",
                            body = row?.optString("observation").orEmpty().ifBlank { "未载入" }.take(42),
                            onClick = { vm.openObservationDetail(oid) }
                        )
                    }
                }
            }
            // Each picked image is a sealed local file, so the thumbnails open it through
            // ImageItemContent, which also offers removal.
            if (images.value.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 8.dp)) {
                    // Items are given by count, so each thumbnail receives the whole list together
                    // with its index rather than the path itself.
                    items(images.value.size) { ImageItemContent(images.value, vm, imagePreview)(this, it) }
                }
            }
            // The strip appears only while a message is in flight; its label prefers a non-blank
            // plan label and otherwise reflects whether the message is still queued.
            if (active != null) {
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(13.dp), strokeWidth = 1.5.dp)
                    // For the one plan label that schedules a later reply, the formatted due_at
                    // time is appended. A null plan or a blank label falls through to the status
                    // text.
                    val label = plan?.optString("label")?.takeIf(String::isNotBlank)?.let {
                        if (it == "稍后回应") "$it · ${formatTime(plan.optString("due_at"))}" else it
                    } ?: if (active.status == "queued") "消息已保存，等待回复" else "正在回复…"
                    Text(
                        label,
                        Modifier.padding(start = 8.dp).weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                    // Only a queued message offers the respond-now button, which passes the
                    // conversation id rather than the message item.
                    if (active.status == "queued") {
                        TextButton(onClick = { vm.respondNow(active.conversationId) }, contentPadding = PaddingValues(horizontal = 6.dp)) {
                            Text("让 TA 看看")
                        }
                    }
                    // Cancel is always shown in the strip and hands the whole active item to the
                    // view model.
                    TextButton(onClick = { vm.cancel(active) }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text("取消") }
                }
            }
            // The banner depends only on whether an amend target is set; the target id itself is
            // not used here.
            amendTarget.value?.let { _ ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The same taskActive test gates the send button below, so an ended task keeps
                    // send disabled until the amend is cancelled.
                    val text = if (taskActive(amendTask)) "补充任务：${amendTask?.optString("goal")}" else "这项任务已结束，可取消补充后发送新消息"
                    Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, maxLines = 2)
                    // Cancelling writes to the view model's amendTarget directly, not to the
                    // amendTarget state passed into this class.
                    TextButton(onClick = { vm.amendTarget.value = null }) { Text("取消") }
                }
            }
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(28.dp)).padding(horizontal = 3.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Attachment (up to 4 images; locked while an amend task is open)
                IconButton(
                    onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !busy.value && images.value.size < 4 && amendTarget.value == null
                ) {
                    Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = "添加图片")
                }
                // Mutually exclusive with images/quotes/amend: 约歌 sends as plain text 现场唱《…》.
                val orderSongEnabled = !busy.value && amendTarget.value == null &&
                    images.value.isEmpty() && quotedObservations.value.isEmpty()
                // Toggling only flips the flag and leaves the draft as typed. Disabling the button
                // does not reset orderSong, so the flag can stay true after an image or quote is
                // added.
                IconButton(
                    onClick = { orderSong.value = !orderSong.value },
                    enabled = orderSongEnabled,
                    modifier = Modifier.size(38.dp).align(Alignment.CenterVertically)
                ) {
                    Icon(
                        Icons.Outlined.MusicNote, contentDescription = "约歌",
                        tint = if (orderSong.value) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The placeholder uses the same precedence as the send logic, amend first and then
                // song mode. Focus changes are copied into composerFocused for the caller.
                TextField(
                    value = draft.value, onValueChange = { draft.value = it },
                    placeholder = { Text(if (amendTarget.value != null) "补充说明…" else if (orderSong.value) "点一首歌名…" else "说点什么…") },
                    modifier = Modifier.weight(1f).testTag("composer").onFocusChanged { composerFocused.value = it.isFocused },
                    maxLines = 4, minLines = 1, shape = RoundedCornerShape(20.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                        unfocusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                        focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                        unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent
                    )
                )
                // Absolute floor: never send blank.
                val canSend = !busy.value && (draft.value.isNotBlank() ||
                    images.value.isNotEmpty() || quotedObservations.value.isNotEmpty()) &&
                    (amendTarget.value == null || taskActive(amendTask))
                // With an amend target set and taskActive false, even a non-blank draft leaves
                // this disabled, while with no target a blank draft plus one image enables it. On
                // click, the song wrapper applies only if the song button's conditions still hold,
                // so a flag left on after adding an image sends the draft unchanged. Example: "
                // 《Yesterday》 " is trimmed and stripped to "Yesterday", then wrapped once;
                // removeSurrounding strips nothing when only one bracket is present. draftText is
                // captured before sending so the callback can compare it with the current draft.
                FilledIconButton(
                    onClick = {
                        val draftText = draft.value
                        val out = if (orderSong.value && amendTarget.value == null &&
                            images.value.isEmpty() && quotedObservations.value.isEmpty()
                        ) "现场唱《${draftText.trim().removeSurrounding("《", "》")}》" else draftText
                        vm.send(out) {
                            // Only clear what was sent; keep text typed after send.
                            if (draft.value == draftText) { draft.value = ""; orderSong.value = false }
                            // Scrolling is a suspend call, so it is launched in the given scope,
                            // and the target index comes from the list's layout info when the
                            // coroutine runs.
                            scope.launch { scrollToLastItem(listState) }
                        }
                    },
                    enabled = canSend,
                    shape = CircleShape,
                    modifier = Modifier.padding(end = 6.dp, bottom = 8.dp).size(38.dp)
                ) {
                    Icon(Icons.Filled.ArrowUpward, contentDescription = "发送")
                }
            }
        }
    }
}

/** The composer, built afresh on each recomposition so active, plan and amendTask stay current. */
@Composable
internal fun CompanionScreenBodyContent(
    quotedObservations: State<List<String>>,
    vm: ChatViewModel,
    observationRows: State<Map<String, JSONObject>>,
    images: State<List<String>>,
    active: MessageItem?,
    imagePreview: MutableState<String?>,
    plan: JSONObject?,
    amendTarget: State<String?>,
    amendTask: JSONObject?,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    orderSong: MutableState<Boolean>,
    draft: MutableState<String>,
    scope: CoroutineScope,
    listState: LazyListState,
    busy: State<Boolean>,
    composerFocused: MutableState<Boolean>,
) = CompanionScreenContent(
    quotedObservations, vm, observationRows, images, active, imagePreview, plan, amendTarget, amendTask,
    photoPicker, orderSong, draft, scope, listState, busy, composerFocused,
)()

/** A quoted observation above the composer; tapping it opens the observation. */
@Composable
fun QuotedRefChip(oid: String, title: String, body: String, onClick: () -> Unit) {
    // The test tag embeds the observation id, so each chip can be located on its own in UI tests.
    AssistChip(
        onClick = onClick,
        label = { Text("$title · $body", fontSize = 12.sp, maxLines = 1) },
        modifier = Modifier.testTag("quoted-$oid"),
    )
}
