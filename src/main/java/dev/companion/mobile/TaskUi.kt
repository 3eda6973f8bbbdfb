/*
 * Shows work tasks from the repository's workTasks flow in two places: a compact card under the
 * chat message a task is anchored to, and a bottom sheet with the task's details and actions. Both
 * read each task as a raw JSONObject from a map keyed by id, and both redraw whenever the flow
 * emits. Task actions POST to the work-task API and then call syncOnce, so the refreshed flow
 * redraws the sheet. File actions either pass an image attachment id to onImage and close the
 * sheet, open a preview dialog, or show a summary line. The sheet keeps local state per task id,
 * which resets when the id changes.
 */
package dev.companion.mobile

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a server status code to its display label. Any code not listed is shown unchanged, so
 * "paused" displays as "paused".
 */
fun taskLabel(status: String): String = when (status) {
    "queued" -> "等待工作"
    "running" -> "后台工作中"
    "verifying" -> "核对结果"
    "partial" -> "部分完成"
    "completed" -> "已完成"
    "failed" -> "未完成"
    "interrupted" -> "已中断"
    "stopped" -> "已停止"
    else -> status
}

/**
 * getJSONObject throws if an element is not an object, so one non-object element makes the whole
 * call fail.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

/**
 * A missing key or a non-array value makes optJSONArray return null, which gives an empty list, so
 * callers can iterate without checks.
 */
internal fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key)?.objects() ?: emptyList()

/**
 * A null task gives a null status, and a missing status gives "". Neither is in the set, so both
 * count as inactive.
 */
fun taskActive(task: JSONObject?): Boolean = task?.optString("status") in setOf("queued", "running", "verifying")

@Composable
fun TaskReference(vm: ChatViewModel, message: MessageItem, open: (String) -> Unit) {
    val tasks by vm.repository.workTasks.collectAsStateWithLifecycle()
    // Takes the first task whose anchor_message_id matches this message. If none matches, nothing
    // is drawn. If several tasks share one anchor, only the first in the map's iteration order
    // appears.
    val task = tasks.values.firstOrNull { it.optString("anchor_message_id") == message.id } ?: return
    // getString("id") throws when the id is missing, and the click handler and the test tag both
    // rely on it.
    OutlinedCard(
        onClick = { open(task.getString("id")) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 42.dp, end = 12.dp, top = 7.dp)
            .testTag("task-${task.getString("id")}"),
    ) {
        Row(Modifier.padding(start = 14.dp, end = 8.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(task.optString("goal"), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The pending count picks the subtitle suffix. For example, with status "running"
                // and 2 pending instructions the subtitle reads "后台工作中 · 待处理补充 2"; with 0 pending
                // it ends in the details hint.
                val pending = task.rows("instructions").count { it.optString("status") == "pending" }
                Text(
                    taskLabel(task.optString("status")) + if (pending > 0) " · 待处理补充 $pending" else " · 查看详情",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            // The amend shortcut appears only while the task is queued, running or verifying.
            if (taskActive(task)) TextButton(onClick = { vm.beginAmend(task.getString("id")) }) { Text("补充") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskSheet(vm: ChatViewModel, id: String, onImage: (String) -> Unit, close: () -> Unit) {
    val tasks by vm.repository.workTasks.collectAsStateWithLifecycle()
    // A sync can remove the task from the map while the sheet is open.
    val task = tasks[id]
    // All of this sheet state is keyed on id, so opening a different task starts from cleared
    // values.
    var error by remember(id) { mutableStateOf<String?>(null) }
    var preview by remember(id) { mutableStateOf<JSONObject?>(null) }
    var busy by remember(id) { mutableStateOf(false) }
    var reviewed by remember(id) { mutableStateOf(false) }
    var alive by remember(id) { mutableStateOf(true) }
    // Set false when the sheet leaves composition. The file request code checks it so that late
    // responses don't open previews or call onImage and close.
    DisposableEffect(id) { onDispose { alive = false } }
    // Keyed on task, so close runs once the task disappears; the early return keeps the body from
    // drawing a missing task meanwhile.
    LaunchedEffect(task) { if (task == null) close() }
    if (task == null) return

    // skipPartiallyExpanded makes the sheet open straight to full height.
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .testTag("task-details"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("工作任务", style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = close) { Text("收起") }
            }
            Text(task.optString("goal"), fontSize = 15.sp)
            Text(taskLabel(task.optString("status")), color = MaterialTheme.colorScheme.primary)
            Text(task.optString("checkpoint"), fontSize = 12.sp)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            task.nullableString("error")?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            // Redefined on each recomposition. It sets busy to disable every action button, sends
            // the current reviewed flag with every action (including stop), and then resyncs. A
            // failure's message is shown in the local error line.
            fun act(value: String) = vm.execute {
                busy = true; error = null
                try { vm.repository.api.json("POST", "/api/v1/work-tasks/$id/action", JSONObject().put("action", value).put("reviewed_unknown", reviewed)); vm.repository.syncOnce() }
                catch (e: Exception) { error = e.message }
                finally { busy = false }
            }
            // There are three cases: an active task offers amend and stop; an inactive task with
            // can_continue offers continue; any other task shows no action buttons.
            if (taskActive(task)) {
                Row(verticalAlignment = Alignment.Top) {
                    // Starts amending first, then closes the sheet.
                    TextButton(onClick = { vm.beginAmend(id); close() }, enabled = !busy) { Text("补充要求") }
                    TextButton(onClick = { act("stop") }, enabled = !busy) { Text("停止") }
                }
            } else if (task.optBoolean("can_continue")) {
                // When requires_review is true, continuing stays blocked until the checkbox is
                // ticked.
                if (task.optBoolean("requires_review")) {
                    Text("上一操作的结果尚未确认。请先核对步骤和实际文件，再继续检查剩余工作。", fontSize = 12.sp)
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(reviewed, { reviewed = it })
                        Text("我已核对执行记录", Modifier.padding(top = 14.dp), fontSize = 12.sp)
                    }
                }
                // With requires_review true and the box unticked, the button is disabled; with
                // requires_review false, it is enabled whenever no request is running.
                OutlinedButton(onClick = { act("continue") }, enabled = !busy && (!task.optBoolean("requires_review") || reviewed)) { Text("继续检查") }
            }
            if (task.rows("steps").isNotEmpty()) Text("执行进度", style = MaterialTheme.typography.titleSmall)
            task.rows("steps").forEach { step ->
                val label = step.optString("label")
                // Known step codes get short labels, and any other code is shown raw.
                val statusText = when (step.optString("status")) {
                    "completed" -> "完成"
                    "failed" -> "未完成"
                    "unknown" -> "结果未确认"
                    "running" -> "执行中"
                    else -> step.optString("status")
                }
                Text("$label · $statusText", fontSize = 12.sp)
            }
            if (task.rows("instructions").isNotEmpty()) Text("补充要求", style = MaterialTheme.typography.titleSmall)
            task.rows("instructions").forEach { instruction ->
                val label = if (instruction.optString("status") == "pending") "待处理 · " else "已处理 · "
                Text(label + instruction.optString("text"), fontSize = 12.sp)
            }
            if (task.rows("files").isNotEmpty()) Text("已确认的文件", style = MaterialTheme.typography.titleSmall)
            task.rows("files").forEach { item ->
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    Text(item.optString("label"))
                    // Defined inside each file card so that it captures that file's id for the
                    // request path.
                    fun file(operation: String) = vm.execute {
                        busy = true; error = null
                        try {
                            val result = vm.repository.api.json("POST", "/api/v1/work-tasks/$id/files/${item.getString("id")}", JSONObject().put("action", operation))
                            // The result is applied only while the sheet is still composed. busy
                            // is still reset in finally either way.
                            if (alive) {
                                // An image result that carries an attachment id goes to onImage
                                // and closes the sheet. Preview and diff results open the dialog.
                                // Open and locate show the response summary in the error line,
                                // with a fixed fallback text when summary is absent.
                                if (result.optString("kind") == "image" && result.nullableString("attachment_id") != null) {
                                    onImage(result.getString("attachment_id")); close()
                                } else if (operation in setOf("preview", "diff")) {
                                    preview = result
                                } else {
                                    error = result.optString("summary", "已向电脑发送打开请求")
                                }
                            }
                        } catch (e: Exception) { error = e.message }
                        finally { busy = false }
                    }
                    // The row scrolls horizontally so that up to four buttons fit on narrow
                    // screens.
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { file("preview") }, enabled = !busy) {
                            Text(if (item.optString("kind") == "image") "预览" else "预览文本")
                        }
                        // Diff is offered only for text files.
                        if (item.optString("kind") == "text") {
                            TextButton(onClick = { file("diff") }, enabled = !busy) { Text("对比本次改动") }
                        }
                        TextButton(onClick = { file("open") }, enabled = !busy) { Text("在电脑打开") }
                        TextButton(onClick = { file("locate") }, enabled = !busy) { Text("在电脑中定位") }
                    }
                }
            }
            // Shown while either a task action or a file action is in flight.
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }

    // Drawn outside the sheet whenever preview holds a response; dismissing or closing clears it.
    preview?.let { result ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = { TextButton(onClick = { preview = null }) { Text("关闭") } },
            title = { Text("文件预览") },
            text = {
                if (result.optString("kind") == "image") {
                    // Cached per response. runCatching turns a missing data_url or invalid Base64
                    // into null. substringAfter(',') drops a data-URL header and returns the whole
                    // string when there is no comma. Flag 0 is Base64.DEFAULT, and decodeByteArray
                    // returns null for bytes it cannot decode.
                    val bitmap = remember(result) { runCatching {
                        val bytes = Base64.decode(result.getString("data_url").substringAfter(','), 0)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                    }.getOrNull() }
                    if (bitmap != null) Image(bitmap = bitmap, contentDescription = "结果图片", modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 440.dp), contentScale = ContentScale.Fit) else Text("图片暂时无法显示")
                } else SelectionContainer { Text(result.toString()) }
            },
        )
    }
}
