/*
 * Renders the memory settings panel from the view model's memories, busy flag and memory config,
 * and lets the user filter, page, inspect, merge, discard, edit and delete memories. Local state
 * holds the filter, the search query, the page size and three nullable entries, one for each
 * dialog that can open. Card buttons either call the view model directly or store the entry so
 * that a dialog opens. The source viewer gets a suspend loader that calls the repository API, and
 * it switches between the embedded quotes and the fetched source messages.
 */
package dev.companion.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every memory is a JSONObject that must carry string "id" and int "salience" fields, because
 * getString and getInt throw when they are missing; the edit dialog also needs "title", "summary"
 * and "keywords". Every other field is read with opt* defaults.
 */
@Composable
fun MemorySettings(vm: ChatViewModel) {
    val memories by vm.memories.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val memoryConfig by vm.memoryConfig.collectAsStateWithLifecycle()
    // The editing, pendingDelete and viewing entries each drive one dialog: a non-null value shows
    // that dialog, and each dismiss or confirm path sets it back to null.
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var pendingDelete by remember { mutableStateOf<JSONObject?>(null) }
    var viewing by remember { mutableStateOf<JSONObject?>(null) }
    var kindFilter by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    // Because the remember call is keyed on kindFilter and query, changing either one resets
    // paging. For example, after two rounds of load more (75 visible), typing a character drops
    // the count back to 25.
    var visibleCount by remember(kindFilter, query) { mutableIntStateOf(25) }
    Text(
        "共同的回忆 · ${memories.size} 条",
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        "消息、相伴和桌宠共用。开启自动整理后，当前模型会从已完成的交流中整理经历、长期偏好和约定。",
        modifier = Modifier.padding(vertical = 12.dp),
        fontSize = 12.sp,
        lineHeight = 20.sp
    )
    val config = memoryConfig
    SettingSwitch(
        "自动整理记忆",
        "后台处理，不打断聊天；你修改过的回忆不会被自动覆盖",
        config?.optBoolean("automatic", true) ?: true
    ) { vm.automaticMemory(it) }
    // optInt returns 0 for a missing "pending" or "failed" count, so the failure note appears only
    // when some segments failed.
    if (config != null) Text(
        "等待整理 ${config.optInt("pending")} 段" +
                if (config.optInt("failed") > 0) " · ${config.optInt("failed")} 段未完成，原聊天仍保留" else "",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
    // The retry button appears only when the failed count is positive, and it is disabled while
    // the view model reports busy.
    if ((config?.optInt("failed") ?: 0) > 0) TextButton({ vm.retryMemories() }, enabled = !busy) {
        Text("重试整理")
    }

    OutlinedTextField(
        query,
        { query = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("搜索回忆") }
    )
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        listOf(
            "" to "全部",
            "story" to "经历",
            "preference" to "偏好",
            "agreement" to "约定",
            "fact" to "事实"
        ).forEach { (value, label) ->
            FilterChip(
                kindFilter == value,
                { kindFilter = value },
                label = { Text(label) }
            )
        }
    }
    // The list is shown in reverse of its stored order. An empty kindFilter matches every kind and
    // a blank query matches every entry; otherwise title or summary must contain the query,
    // ignoring case.
    val filtered = remember(memories, query, kindFilter) {
        memories.asReversed().filter {
            (kindFilter.isEmpty() || it.optString("kind") == kindFilter) &&
                    (query.isBlank() ||
                            it.optString("title").contains(query, true) ||
                            it.optString("summary").contains(query, true))
        }
    }
    // This message covers only the case where memories exist but none match. The case with no
    // memories at all is handled further down.
    if (memories.isNotEmpty() && filtered.isEmpty()) Text(
        "没有匹配的回忆。",
        modifier = Modifier.padding(vertical = 12.dp)
    )
    filtered.take(visibleCount).forEach { entry ->
        Card(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .testTag("memory-${entry.getString("id")}")
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Any kind outside the three known values, including a missing kind, gets the
                    // same label as "fact".
                    Text(
                        when (entry.optString("kind")) {
                            "story" -> "经历"
                            "preference" -> "偏好"
                            "agreement" -> "约定"
                            else -> "事实"
                        },
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.weight(1f))
                    // When discards exist, the line shows counts and an acceptance percentage
                    // using integer division. For example, 3 accepted and 1 discarded gives
                    // 3*100/4 = 75%. coerceAtLeast(1) keeps the divisor from being zero. Without
                    // discards, the line shows one star per accepted count.
                    val accepted = entry.getInt("salience")
                    val discarded = entry.optInt("discarded_count")
                    Text(
                        if (discarded > 0)
                            "采纳 $accepted / 舍弃 $discarded · ${"%d%%".format(accepted * 100 / (accepted + discarded).coerceAtLeast(1))}"
                        else "★".repeat(accepted),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                Text(entry.optString("title"), fontWeight = FontWeight.SemiBold)
                Text(entry.optString("summary"), fontSize = 12.sp, lineHeight = 20.sp)
                val keywords = entry.optJSONArray("keywords") ?: JSONArray()
                if (keywords.length() > 0) Text(
                    (0 until keywords.length()).joinToString("、") { keywords.getString(it) },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                val quotes = entry.optJSONArray("quotes") ?: JSONArray()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The quotes button is offered only for entries with embedded quotes. The
                    // source dialog can then switch to the full messages.
                    if (quotes.length() > 0) TextButton({ viewing = entry }) {
                        Text("查看原话")
                    }
                    Spacer(Modifier.weight(1f))
                    // Merge and discard act at once through the view model, with no confirmation.
                    // Delete goes through the pendingDelete dialog instead.
                    IconButton({ vm.mergeMemory(entry.getString("id")) }) {
                        Icon(
                            Icons.Filled.Check,
                            "保留并整理相似回忆",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    IconButton({ vm.discardMemory(entry.getString("id")) }) {
                        Icon(
                            Icons.Filled.Close,
                            "舍弃并学习",
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                    IconButton({ editing = entry }) {
                        Icon(Icons.Filled.Edit, "编辑回忆")
                    }
                    IconButton({ pendingDelete = entry }) {
                        Icon(Icons.Filled.Delete, "删除回忆")
                    }
                }
            }
        }
    }
    // The button appears only while filtered entries remain hidden, and each press reveals 25
    // more.
    if (filtered.size > visibleCount) TextButton({ visibleCount += 25 }) {
        Text("加载更多")
    }
    if (memories.isEmpty()) {
        Text(
            "还没有保存的回忆。",
            modifier = Modifier.padding(vertical = 16.dp)
        )
    }
    // The dialog looks up the entry by id in the current list, so it shows the latest copy after
    // an update. If no memory with that id remains, nothing is drawn.
    viewing?.let { selected ->
        memories.firstOrNull { it.optString("id") == selected.optString("id") }
            ?.let { entry ->
                MemorySources(
                    entry,
                    { id ->
                        vm.repository.api.json(
                            "GET",
                            "/api/v1/memories/$id/sources"
                        ).getJSONArray("messages")
                    },
                    { viewing = null }
                )
            }
    }
    editing?.let { entry ->
        var title by remember(entry) { mutableStateOf(entry.getString("title")) }
        var summary by remember(entry) { mutableStateOf(entry.getString("summary")) }
        // Keywords are joined with a fullwidth comma for editing, which is one of the separators
        // split on when saving.
        var keywords by remember(entry) {
            mutableStateOf(
                entry.getJSONArray("keywords").let { values ->
                    (0 until values.length()).joinToString("，") { values.getString(it) }
                }
            )
        }
        AlertDialog(
            { editing = null },
            confirmButton = {
                TextButton(
                    {
                        // The keyword text is split on fullwidth commas, ASCII commas and the
                        // ideographic comma, then trimmed, emptied parts dropped, duplicates
                        // removed and at most 12 kept. For example, "a， b,a、" becomes [a, b].
                        vm.updateMemory(
                            entry.getString("id"),
                            title,
                            summary,
                            keywords.split("，", ",", "、")
                                .map { it.trim() }
                                .filter { it.isNotEmpty() }
                                .distinct()
                                .take(12)
                        )
                        // The dialog closes right after the update is dispatched; it does not wait
                        // for the result.
                        editing = null
                    },
                    enabled = title.isNotBlank() && summary.isNotBlank()
                ) { Text("保存修改") }
            },
            dismissButton = {
                TextButton({ editing = null }) { Text("取消") }
            },
            title = { Text("编辑回忆") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    OutlinedTextField(
                        title,
                        { title = it.take(100) },
                        label = { Text("标题") }
                    )
                    OutlinedTextField(
                        summary,
                        { summary = it.take(2000) },
                        modifier = Modifier.padding(vertical = 12.dp),
                        minLines = 5,
                        label = { Text("摘要") }
                    )
                    OutlinedTextField(
                        keywords,
                        { keywords = it },
                        label = { Text("关键词，用、分隔") }
                    )
                }
            }
        )
    }
    pendingDelete?.let { entry ->
        AlertDialog(
            { pendingDelete = null },
            confirmButton = {
                TextButton({
                    // The delete is dispatched and the dialog closed in the same click.
                    vm.deleteMemory(entry.getString("id"))
                    pendingDelete = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton({ pendingDelete = null }) { Text("取消") }
            },
            title = { Text("删除这条回忆？") },
            text = { Text("删除后，AI 对小安的这段整理记录也会一起删除。") }
        )
    }
}

/**
 * Shows a memory's sources in a dialog, either the quotes embedded in the entry or the full
 * messages fetched through load. The full view loads again when it is opened, when retry is
 * pressed or when the entry's "updated_at" changes.
 */
@Composable
fun MemorySources(
    entry: JSONObject,
    load: suspend (String) -> JSONArray,
    dismiss: () -> Unit
) {
    val id = entry.getString("id")
    val embedded = entry.optJSONArray("quotes") ?: JSONArray()
    // An entry without embedded quotes opens straight into the full view, because there is no
    // excerpt view to show.
    var full by remember(id) { mutableStateOf(embedded.length() == 0) }
    var messages by remember(id) { mutableStateOf<JSONArray?>(null) }
    var failed by remember(id) { mutableStateOf(false) }
    // Retry increments this counter only to re-key the LaunchedEffect and run the load again.
    var loadVersion by remember(id) { mutableIntStateOf(0) }
    // Fetches the full source messages whenever the full view is shown or a retry is requested.
    LaunchedEffect(id, full, loadVersion, entry.optString("updated_at")) {
        // Nothing is fetched while the excerpt view is showing.
        if (!full) return@LaunchedEffect
        failed = false
        // Clearing messages first makes the loading text appear again on each reload.
        messages = null
        try {
            messages = load(id)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the effect stops normally when its keys change or it
            // leaves composition, instead of being reported as a load failure.
            throw e
        } catch (e: Exception) {
            // Any other exception leaves messages null and sets failed, which swaps the loading
            // text for a retry button.
            failed = true
        }
    }
    AlertDialog(
        dismiss,
        confirmButton = { TextButton(dismiss) { Text("关闭") } },
        dismissButton = {
            if (embedded.length() > 0) TextButton({ full = !full }) {
                Text(if (full) "原话摘录" else "来源消息")
            }
        },
        title = { Text(if (full) "来源消息" else "原话摘录") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 450.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(entry.optString("title"), style = MaterialTheme.typography.titleSmall)
                // In the full view this stays null until loading succeeds. The excerpt view uses
                // the quotes that are always present in the entry.
                val displayed = if (full) messages else embedded
                if (full && displayed == null) {
                    if (failed) TextButton({ loadVersion += 1 }) { Text("读取失败，重试") }
                    else Text("正在读取原文…")
                }
                // This message appears only for an empty array, not for a null one that is still
                // loading.
                if (displayed?.length() == 0) Text("没有可用的来源消息。")
                displayed?.let { values ->
                    for (index in 0 until values.length()) {
                        val message = values.getJSONObject(index)
                        // Any role other than "user" gets the companion's label.
                        val author = if (message.optString("role") == "user") "我" else "小安"
                        // "at" is parsed as an ISO-8601 instant and shown in the device's time
                        // zone. A missing or unparseable value leaves the time blank instead of
                        // failing.
                        val time = runCatching {
                            Instant.parse(message.getString("at"))
                                .atZone(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                        }.getOrDefault("")
                        Text(
                            "$author  $time",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium
                        )
                        SelectionContainer {
                            Text(
                                message.optString("content").ifBlank {
                                    if (message.optBoolean("has_image")) "[图片]" else ""
                                }
                            )
                        }
                    }
                }
            }
        }
    )
}
