/*
 * Shows the notebook's background work in Compose and lets the user stop or cancel it.
 * WorkStatusBar shows at most one row: the first active task, or else the last pending or running
 * job. WorkSheet and NoteSheet are bottom sheets that read the repository's work flows and load
 * usage figures or a note on the IO dispatcher. NoteMarkdown splits a note into heading and body
 * blocks. The stop and cancel buttons run inside vm.execute, post an action to the API and then
 * call syncOnce, so the collected task and job maps refresh and the rows recompose.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
internal fun WorkStatusBar(vm: ChatViewModel) {
    val tasks by vm.repository.workTasks.collectAsStateWithLifecycle()
    // Picks the first match in the map's value order; taskActive decides what counts as active.
    val task = tasks.values.firstOrNull { taskActive(it) }
    if (task != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "${taskLabel(task.optString("status"))} · ${task.optString("goal")}",
                modifier = Modifier.weight(1f).padding(vertical = 13.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                maxLines = 2,
            )
            TextButton({ vm.execute { workTaskAction(vm, task) } }) { TaskButtonText() }
        }
        // Returning here means the job row is never shown beside a task, and workJobs is not
        // collected while a task is active.
        return
    }
    val jobs by vm.repository.workJobs.collectAsStateWithLifecycle()
    // Takes the last match in map order, so with job A pending and job B running, B is shown; with
    // no match nothing is drawn.
    val job = jobs.values.lastOrNull { it.optString("status") in listOf("pending", "running") } ?: return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "笔记本工作中 · ${workLabel(job.optString("operation"))}",
            modifier = Modifier.weight(1f).padding(vertical = 13.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
        )
        TextButton({ vm.execute { workJobAction(vm, job) } }) { JobButtonText() }
    }
}

@Composable
internal fun WorkReferences(message: MessageItem, open: (String) -> Unit) {
    // Messages without artifacts draw nothing at all.
    if (message.workArtifacts.isEmpty()) return
    // Assistant messages are indented 42dp, others 8dp.
    Column(
        modifier = Modifier.padding(start = if (message.role == "assistant") 42.dp else 8.dp, top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        message.workArtifacts.forEach { reference ->
            OutlinedCard({ open(reference.id) }, modifier = Modifier.fillMaxWidth().testTag("note-${reference.id}")) {
                Text("▤ ${reference.title}", modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Several operation codes share one label, and any unknown or empty code falls to the generic
 * label.
 */
private fun workLabel(operation: String) = when (operation) { "note_export" -> "写入 Typora 笔记"; "note_open" -> "打开 Typora 笔记"; "note_read" -> "读取 Typora 笔记"; "project_read", "project_search", "project_list" -> "查看项目"; "project_write", "project_patch" -> "修改项目文件"; "terminal_run" -> "运行计算与测试"; "browser_search", "browser_read" -> "查阅资料"; else -> "处理工作" }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WorkSheet(
    vm: ChatViewModel,
    open: (String) -> Unit,
    openTask: (String) -> Unit = {},
    close: () -> Unit,
) {
    val notes by vm.repository.workNotes.collectAsStateWithLifecycle()
    val jobs by vm.repository.workJobs.collectAsStateWithLifecycle()
    val tasks by vm.repository.workTasks.collectAsStateWithLifecycle()
    // usage stays null until the one-time load below succeeds, and error holds that load's failure
    // message.
    var usage by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf<String?>(null) }
    // Index of the selected section, starting at 0; WorkSheetContent gets both the value and a
    // setter.
    var selected by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so usage loads once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Only the exception message is kept, and a null message leaves error null.
        try { withContext(Dispatchers.IO) { usage = vm.repository.workUsage() } } catch (e: Exception) { error = e.message }
    }
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        WorkSheetContent(notes, open, tasks, openTask, jobs, vm, selected, { selected = it }, error, { details = it }, usage)
    }
    // The details dialog shows while details is non-null; closing it sets details back to null,
    // and its text can be selected.
    details?.let {
        AlertDialog(
            onDismissRequest = { details = null },
            confirmButton = { TextButton({ details = null }) { CloseText() } },
            title = { DetailTitle() },
            text = { SelectionContainer { Text(it, style = MaterialTheme.typography.bodySmall) } },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NoteSheet(repository: ChatRepository, id: String, close: () -> Unit) {
    // Keying the state on id resets note and error when a different note is opened.
    var note by remember(id) { mutableStateOf<JSONObject?>(null) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    // Restarts the fetch whenever id changes.
    LaunchedEffect(id) {
        try { note = withContext(Dispatchers.IO) { loadNote(repository, id) } } catch (e: Exception) { error = e.message }
    }
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // The sheet is capped at 90% of the screen height so the inner body scrolls.
        Column(Modifier.fillMaxWidth().fillMaxHeight(.9f).padding(horizontal = 22.dp).navigationBarsPadding(), Arrangement.Top, Alignment.Start) {
            // Shows a generic title until the note has loaded.
            Text(note?.optString("title") ?: "工作笔记", style = MaterialTheme.typography.titleLarge)
            SelectionContainer { noteSheetBody(this, error, note) }
        }
    }
}

@Composable
private fun NoteMarkdown(markdown: String, fallbackTitle: String) {
    // Splits the note into (heading level, text) blocks; level 0 is body text, code fences stay whole.
    val blocks = remember(markdown, fallbackTitle) {
        // Removes HTML comments, including ones that span lines, because the pattern matches
        // newlines and stops at the first closing marker.
        val clean = markdown.replace(Regex("<!--[\\s\\S]*?-->"), "").trim()
        // Drops a first line that repeats the sheet title, so "# Plan\nbody" with title Plan
        // becomes "body"; a note with only that line becomes empty.
        val body = if (clean.lineSequence().firstOrNull() == "# $fallbackTitle") clean.substringAfter('\n', "").trimStart() else clean
        val result = mutableListOf<Pair<Int, String>>()
        var pending = StringBuilder()
        var inCode = false
        // Blank text is never added, so repeated flushes add no empty blocks.
        fun flush() {
            val text = pending.toString().trim()
            if (text.isNotEmpty()) result.add(0 to text)
            pending = StringBuilder()
        }
        body.lineSequence().forEach { line ->
            if (line.trimStart().startsWith("```")) {
                // Fence lines are kept in the block; an opening fence does not flush, so text just
                // before it joins the code block.
                pending.appendLine(line)
                inCode = !inCode
                // A closing fence ends the block, so the code and anything that came before it are
                // emitted as one unit.
                if (!inCode) flush()
            } else {
                // Inside a fence, lines starting with # stay code; outside, a heading needs one to
                // six #s and whitespace, so "#tag" and "####### x" stay body text.
                val heading = if (inCode) null else Regex("^(#{1,6})\\s+(.+)$").matchEntire(line)
                if (heading != null) {
                    flush()
                    // The level is the count of #s, so "### Steps" becomes (3, "Steps").
                    result.add(heading.groupValues[1].length to heading.groupValues[2])
                } else pending.appendLine(line)
            }
        }
        // Emits the remaining text, including a fence that was never closed.
        flush()
        result
    }
    // Level 0 is body text, levels 1–2 use titleMedium and levels 3–6 use titleSmall.
    blocks.forEach { (level, text) ->
        if (level == 0) RichMessage(text)
        else Text(text, style = if (level <= 2) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 18.dp, bottom = 8.dp))
    }
}

@Composable
internal fun TaskButtonText() {
    Text("停止")
}

@Composable
internal fun JobButtonText() {
    Text("取消")
}

@Composable
internal fun CloseText() {
    Text("关闭")
}

@Composable
internal fun DetailTitle() {
    Text("运行详情")
}

/**
 * One agent job in the work sheet: what it does, its status, its details and, while it is still
 * pending or running, a cancel button. detail is the job's id while its details are being opened.
 */
@Composable
internal fun JobCard(job: JSONObject, vm: ChatViewModel, onDetail: (String) -> Unit, detail: String?) {
    // getString throws if the job has no id, whereas the other fields fall back to empty strings.
    val id = job.getString("id")
    val status = job.optString("status")
    OutlinedCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("job-$id")) {
        Column(Modifier.padding(start = 14.dp, end = 8.dp, top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(workLabel(job.optString("operation")), fontSize = 13.sp)
            // Only pending and cancelled get their own labels here; other statuses go through
            // taskLabel.
            Text(when (status) { "pending" -> "等待工作"; "cancelled" -> "已取消"; else -> taskLabel(status) }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every details button is disabled while any job's details are being opened.
                TextButton({ onDetail(id) }, enabled = detail == null) { Text("详情") }
                // Only pending and running jobs can be cancelled.
                if (status in listOf("pending", "running")) TextButton({ vm.execute { workJobAction(vm, job) } }) { JobButtonText() }
            }
        }
    }
}

@Composable
internal fun noteSheetBody(column: ColumnScope, error: String?, note: JSONObject?) = with(column) {
    // The body scrolls on its own under the note title.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 14.dp)) {
        // The error is shown above the body, and the loading text appears only when there is
        // neither a note nor an error.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        if (note == null) {
            if (error == null) Text("正在读取笔记…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        } else {
            NoteMarkdown(note.optString("content"), note.optString("title"))
        }
    }
}

/** One block of body text, shown as written. */
@Composable
internal fun RichMessage(text: String) {
    Text(text, modifier = Modifier.padding(bottom = 10.dp), fontSize = 14.sp, lineHeight = 22.sp)
}

/**
 * Fetches the note JSON by id; the caller runs this on the IO dispatcher.
 */
internal suspend fun loadNote(repository: ChatRepository, id: String): JSONObject =
    repository.api.json("GET", "/api/v1/notes/$id")

// Stops the running task, as the task sheet's stop button does, then syncs so the bar follows.
internal suspend fun workTaskAction(vm: ChatViewModel, task: JSONObject) {
    // The request asks to stop the task, with reviewed_unknown set to false.
    vm.repository.api.json(
        "POST",
        "/api/v1/work-tasks/${task.getString("id")}/action",
        JSONObject().put("action", "stop").put("reviewed_unknown", false),
    )
    vm.repository.syncOnce()
}

internal suspend fun workJobAction(vm: ChatViewModel, job: JSONObject) {
    // Cancel is a POST with no body to the job's cancel endpoint, followed by a sync so the bar
    // and cards update.
    vm.repository.api.json("POST", "/api/v1/agent-jobs/${job.getString("id")}/cancel")
    vm.repository.syncOnce()
}
