/*
 * Builds the app's Compose UI: CompanionScreen shows the pairing form until the view model reports
 * a pairing, then the chat. ChatScreen layers the chat over a wallpaper and decides from local
 * flags which sheets and dialogs are open; each of them closes by clearing its own flag or value.
 * Data comes from the view model's flows, collected with lifecycle awareness, and user actions
 * such as pairing, selecting, renaming, deleting and searching go back to the view model, so the
 * screen redraws from those flows.
 */
package dev.companion.mobile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject

/**
 * The whole screen: pairing while unpaired, else the chat with every sheet it opens. A link
 * aqua://pair?server=<url-encoded>&code=<code> fills the pairing fields and, with both present,
 * pairs once by itself.
 */
@Composable
fun CompanionScreen(vm: ChatViewModel, pairingLink: Uri?) {
    // Once this turns true the pairing link effect below stops acting and the chat replaces the
    // form.
    val paired by vm.paired.collectAsStateWithLifecycle()
    // Kept above PairingScreen so the link effect and the text fields edit the same two values,
    // and rememberSaveable keeps them across rotation.
    val server = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    // Saved across recreation, so the same launch link is not used a second time.
    val handledLink = rememberSaveable { mutableStateOf<String?>(null) }
    // Re-runs when a new link arrives or the paired state changes.
    LaunchedEffect(pairingLink, paired) {
        // An opaque URI such as aqua:pair is skipped, since getQueryParameter throws on
        // non-hierarchical URIs.
        val link = pairingLink?.takeIf { it.isHierarchical && !paired && it.toString() != handledLink.value } ?: return@LaunchedEffect
        val linkServer = link.getQueryParameter("server").orEmpty().trim()
        val linkCode = link.getQueryParameter("code").orEmpty().trim()
        // A partial link fills only what it carries, e.g. a server without a code fills the server
        // field and waits for the user to type the code and tap the button.
        if (linkServer.isNotEmpty()) server.value = linkServer
        if (linkCode.isNotEmpty()) code.value = linkCode
        if (linkServer.isNotEmpty() && linkCode.isNotEmpty()) {
            // Marked before pairing starts, so a failed pairing from this link is not retried by a
            // later recomposition or recreation.
            handledLink.value = link.toString()
            vm.pair(linkServer, linkCode)
        }
    }
    if (paired) ChatScreen(vm) else PairingScreen(vm, server, code)
}

@Composable
private fun PairingScreen(vm: ChatViewModel, server: MutableState<String>, code: MutableState<String>) {
    // busy disables the fields and the button while a pairing request is in progress.
    val busy by vm.busy.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    // imePadding together with verticalScroll keeps the lower fields reachable while the keyboard
    // is open.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Aqua", style = MaterialTheme.typography.headlineMedium)
        Text("输入服务器地址和配对码，或打开配对链接。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            server.value, { server.value = it },
            Modifier.fillMaxWidth().testTag("pair-server"),
            enabled = !busy, label = { Text("服务器地址") }, singleLine = true,
        )
        OutlinedTextField(
            code.value, { code.value = it },
            Modifier.fillMaxWidth().testTag("pair-code"),
            enabled = !busy, label = { Text("配对码") }, singleLine = true,
        )
        // Values are trimmed before pairing; the button stays disabled until both fields hold
        // non-blank text and no pairing is running.
        Button(
            { vm.pair(server.value.trim(), code.value.trim()) },
            Modifier.fillMaxWidth().testTag("pair-button"),
            enabled = !busy && server.value.isNotBlank() && code.value.isNotBlank(),
        ) { Text("配对") }
        // A notice replaces nothing on this screen; it is shown below the button in the error
        // colour.
        notice?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("notice")) }
    }
}

@Composable
private fun ChatScreen(vm: ChatViewModel) {
    // Most of these are kept as State objects rather than read with by, so the helpers they are
    // passed to read the value themselves and only their part recomposes on change.
    val mode = vm.mode.collectAsStateWithLifecycle()
    val connection = vm.connection.collectAsStateWithLifecycle()
    val playback = vm.repository.speech.state.collectAsStateWithLifecycle()
    val companionState = vm.companionState.collectAsStateWithLifecycle()
    val rewriteJobs = vm.repository.rewrites.collectAsStateWithLifecycle()
    val quotedObservations = vm.quotedObservations.collectAsStateWithLifecycle()
    val observationRows = vm.observations.collectAsStateWithLifecycle()
    val images = vm.selectedImages.collectAsStateWithLifecycle()
    val amendTarget = vm.amendTarget.collectAsStateWithLifecycle()
    val busy = vm.busy.collectAsStateWithLifecycle()
    val hasOlder = vm.hasOlder.collectAsStateWithLifecycle()
    // These are read directly because ChatScreen itself uses their values.
    val messages by vm.messages.collectAsStateWithLifecycle()
    val selectedId by vm.selectedId.collectAsStateWithLifecycle()
    val conversations by vm.conversations.collectAsStateWithLifecycle()
    val replyPlans by vm.replyPlans.collectAsStateWithLifecycle()
    val workTasks by vm.repository.workTasks.collectAsStateWithLifecycle()
    val appearance by vm.appearance.state.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val conversationListOpen by vm.conversationListOpen.collectAsStateWithLifecycle()

    // Sheet flags use rememberSaveable, so an open sheet reopens after recreation.
    val showProfile = rememberSaveable { mutableStateOf(false) }
    val showWork = rememberSaveable { mutableStateOf(false) }
    val showSearch = rememberSaveable { mutableStateOf(false) }
    val showSettings = rememberSaveable { mutableStateOf(false) }
    val imagePreview = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember: these targets are cleared on activity recreation, so their dialogs close.
    val correctionTarget = remember { mutableStateOf<MessageItem?>(null) }
    val versionTarget = remember { mutableStateOf<MessageItem?>(null) }
    val selectedNote = rememberSaveable { mutableStateOf<NoteId?>(null) }
    val selectedTask = rememberSaveable { mutableStateOf<TaskId?>(null) }
    val orderSong = rememberSaveable { mutableStateOf(false) }
    val draft = rememberSaveable { mutableStateOf("") }
    val composerFocused = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // A cancelled picker yields null and adds nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(vm::addImage) }

    // Only the selected conversation's messages are shown.
    val shown = messages.filter { it.conversationId == selectedId }
    // The reply in progress: the newest synced message, while it is a user message waiting in the
    // queue or a reply that is not finished.
    val active = shown.lastOrNull { !it.local }?.takeIf {
        (it.role == "user" && it.status == "queued") ||
            (it.role == "assistant" && it.status !in setOf("completed", "failed", "cancelled"))
    }
    // Uses the plan stored for the active message's id and falls back to the first plan in the
    // map; null whenever no reply is in progress.
    val plan = active?.let { replyPlans[it.id] ?: replyPlans.values.firstOrNull() }
    // Null when no message is being amended or its task is not in workTasks.
    val amendTask = amendTarget.value?.let { workTasks[it] }
    // Follows the newest message; loading older ones above leaves the position alone.
    LaunchedEffect(shown.lastOrNull()?.id) { if (shown.isNotEmpty()) scrollToLastItem(listState) }
    // Settings open on freshly loaded config.
    LaunchedEffect(showSettings.value) { if (showSettings.value) vm.loadConfig() }

    // The wallpaper is drawn first so the column sits on top of it.
    Box(Modifier.fillMaxSize()) {
        ChatWallpaper(appearance, Modifier.fillMaxSize())
        // imePadding shrinks the column when the keyboard opens, pushing the composer up.
        Column(Modifier.fillMaxSize().imePadding()) {
            // The title reads the conversations and the companion's name through the view model,
            // so the bar is rebuilt when the name or the open conversation's title changes (only
            // then: a rebuild drops a tap in progress on its buttons).
            key(companionState.value.optString("name"), conversations.firstOrNull { it.id == selectedId }?.title) {
                // CompanionTopBar is built and invoked in one expression.
                CompanionTopBar(mode, vm, showProfile, connection, playback, showWork, showSearch, showSettings)()
            }
            ExperienceBar(vm)
            WorkStatusBar(vm)
            // weight(1f) gives the list all height left between the bars above and the composer
            // below.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().testTag("message-list"),
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // The loader is item 0, so messages occupy indices 1 to shown.size.
                item { with(OlderLoaderItem(vm, hasOlder)) { Content() } }
                // Rows are addressed by their index i into shown.
                items(shown.size) { i ->
                    CompanionScreenMessageItem(
                        shown, shown, vm, correctionTarget, imagePreview, showProfile, companionState, mode,
                        selectedNote, selectedTask, versionTarget, rewriteJobs,
                    )(this, i)
                }
            }
            // The snackbar stays until dismissed; its action sets vm.notice to null, which removes
            // it.
            notice?.let { text ->
                Snackbar(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).testTag("notice"),
                    action = { TextButton({ vm.notice.value = null }) { Text("知道了") } },
                ) { Text(text, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            }
            Box(Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.Center) { ModeTabsRow(mode, vm)() }
            // The composer surface receives the active reply, its plan, the amend target, the
            // draft and the list state.
            CompanionScreenSurfaceContent(
                quotedObservations, vm, observationRows, images, active, imagePreview, plan, amendTarget, amendTask,
                photoPicker, orderSong, draft, scope, listState, busy, composerFocused,
            )()
        }
    }

    // Sheets are composed after the Box, so they draw above the chat; later ones draw above
    // earlier ones.
    if (conversationListOpen) ConversationListSheet(vm, conversations, selectedId)
    if (showSearch.value) SearchSheet(vm) { showSearch.value = false }
    if (showSettings.value) SettingsSheet(vm) { showSettings.value = false }
    if (showWork.value) {
        WorkSheet(vm, open = { selectedNote.value = it }, openTask = { selectedTask.value = it }, close = { showWork.value = false })
    }
    // Called unconditionally; whether it shows is decided inside.
    ObservationDetailSheet(vm)
    if (showProfile.value) ProfileSheet(vm, companionState.value) { showProfile.value = false }
    // Clearing correctionTarget is what closes the revision dialog.
    correctionTarget.value?.let { MessageRevisionDialog(it, vm.repository) { correctionTarget.value = null } }
    versionTarget.value?.let { VersionHistorySheet(it, rewriteJobs.value) { versionTarget.value = null } }
    // A tapped image in a task sets imagePreview, and since the preview is composed after this, it
    // appears above the task sheet.
    selectedTask.value?.let { TaskSheet(vm, it, { id -> imagePreview.value = id }) { selectedTask.value = null } }
    selectedNote.value?.let { NoteSheet(vm.repository, it) { selectedNote.value = null } }
    imagePreview.value?.let { ImagePreview(vm.repository, it) { imagePreview.value = null } }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConversationListSheet(vm: ChatViewModel, conversations: List<ConversationItem>, selectedId: String?) {
    // Closing only flips the view model flag; CompanionScreen then stops composing this sheet.
    val close = { vm.conversationListOpen.value = false }
    // Local to the sheet, so closing the sheet also drops an unfinished rename.
    var renaming by remember { mutableStateOf<ConversationItem?>(null) }
    ModalBottomSheet(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp).testTag("conversation-list")) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("对话", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // Creates the conversation and closes the list in the same tap.
                TextButton({ vm.createConversation(); close() }, Modifier.testTag("new-conversation")) { Text("新对话") }
            }
            // The placeholder appears above an empty list rather than replacing it.
            if (conversations.isEmpty()) Text("还没有对话", Modifier.padding(vertical = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Capped at 480dp so a long list scrolls inside the sheet.
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                // Keyed by id, so rows keep their state when the list is re-sorted by updatedAt.
                items(conversations, key = { it.id }) { conversation ->
                    val selected = conversation.id == selectedId
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { vm.select(conversation.id); close() }
                            .testTag("conversation-${conversation.id}")
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // A blank title shows the placeholder instead of an empty line.
                            Text(
                                conversation.title.ifBlank { "未命名对话" },
                                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(formatTime(conversation.updatedAt), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        TextButton({ renaming = conversation }) { Text("重命名") }
                        // Deletes at once, without a confirmation step, and the sheet stays open.
                        TextButton({ vm.delete(conversation.id) }) { Text("删除") }
                    }
                }
            }
        }
    }
    // The rename dialog is composed over the sheet; its text is remembered per conversation id, so
    // each conversation starts from its own current title.
    renaming?.let { conversation ->
        var title by remember(conversation.id) { mutableStateOf(conversation.title) }
        // Confirm trims the title and is disabled while it is blank; any dismissal only clears
        // renaming.
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("重命名对话") },
            text = {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth().testTag("rename-field"), singleLine = true)
            },
            confirmButton = {
                TextButton(
                    { vm.rename(conversation.id, title.trim()); renaming = null },
                    Modifier.testTag("rename-confirm"),
                    enabled = title.isNotBlank(),
                ) { Text("保存") }
            },
            dismissButton = { TextButton({ renaming = null }) { Text("取消") } },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SearchSheet(vm: ChatViewModel, close: () -> Unit) {
    // Results come from the view model, which each keystroke asks to search.
    val results by vm.searchResults.collectAsStateWithLifecycle()
    // The query is discarded when the sheet leaves composition, so it reopens empty.
    var query by rememberSaveable { mutableStateOf("") }
    // Dismissing sends an empty search first, so stale results do not greet the next, empty query.
    ModalBottomSheet(
        onDismissRequest = { vm.search(""); close() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Fully expanded and 90% tall, leaving room for many results.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(.9f).navigationBarsPadding().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("搜索消息", style = MaterialTheme.typography.titleLarge)
            // Every change in the field starts a search with the whole current text, including an
            // empty one.
            OutlinedTextField(
                query, { query = it; vm.search(it) },
                Modifier.fillMaxWidth().testTag("search-field"),
                placeholder = { Text("输入关键词") }, singleLine = true,
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(results.size) { i ->
                    val message = results[i]
                    Column(Modifier.fillMaxWidth().testTag("search-result-${message.id}")) {
                        // The label shows the speaker (the user, else the companion's name) and
                        // the message time.
                        Text(
                            (if (message.role == "user") "我" else vm.companionName()) + " · " + formatTime(message.createdAt),
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Long results are cut at four lines.
                        Text(message.content, fontSize = 14.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileSheet(vm: ChatViewModel, state: JSONObject, close: () -> Unit) {
    ModalBottomSheet(onDismissRequest = close) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 8.dp).testTag("profile-sheet"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The same name feeds the avatar letter and the title; an empty name gives an empty
            // avatar letter.
            val name = vm.companionName()
            // The avatar here does nothing when tapped.
            ChatAvatar(name.take(1)) {}
            Text(name, style = MaterialTheme.typography.titleLarge)
            // The status line appears only when display is non-blank.
            state.optString("display").takeIf(String::isNotBlank)?.let {
                Text("当前状态 · $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VersionHistorySheet(message: MessageItem, rewrites: Map<String, JSONObject>, close: () -> Unit) {
    // A job belongs to this message when its message_id is the message's id or its own id is the
    // message's rewriteId; each job appears once even if both match.
    val jobs = rewrites.values.filter { it.optString("message_id") == message.id || it.optString("id") == message.rewriteId }
    ModalBottomSheet(onDismissRequest = close) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 8.dp).testTag("version-history"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("版本历史", style = MaterialTheme.typography.titleLarge)
            Text(message.content, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // With no matching job, only this line follows the message preview.
            if (jobs.isEmpty()) Text("这条回复还没有改写记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Known statuses get a label; any other value, including an empty one, is shown as it
            // came.
            jobs.forEach { job ->
                val status = when (val value = job.optString("status")) {
                    "queued" -> "等待改写"
                    "running" -> "正在改写"
                    "completed" -> "已改写"
                    "failed" -> "改写未完成，原话保留"
                    else -> value
                }
                // The test tag uses the job id, which optString returns as empty text when absent.
                Text("改写 · $status", modifier = Modifier.testTag("rewrite-${job.optString("id")}"))
            }
        }
    }
}
