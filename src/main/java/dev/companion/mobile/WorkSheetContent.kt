/*
 * Renders the body of the notes-and-work sheet: a title, a four-tab row and one body chosen by the
 * selected tab, which lists notes, tasks, jobs or usage groups read from JSON. The top-level
 * composable wraps its plain values in Compose state, builds a WorkSheetContent from them and
 * invokes it on its own ColumnScope. A tab click writes the shared tab state, and an effect
 * reports that tab back through onTab. A job card's detail request writes the shared detail state,
 * and a second effect turns it into JSON text for onDetails and then clears it.
 */
package dev.companion.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/** 笔记与工作弹窗内容 */
internal class WorkSheetContent(
    private val notesState: State<Map<String, JSONObject>>,
    private val tasksState: State<Map<String, JSONObject>>,
    private val jobsState: State<Map<String, JSONObject>>,
    private val usageState: MutableState<JSONObject?>,
    private val vm: ChatViewModel,
    private val tabState: MutableIntState,
    private val errorState: MutableState<String?>,
    private val detailState: MutableState<String?>,
    private val open: (String) -> Unit,
    private val openTask: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) = column.run {
        // Copies each property into a local of the same name, so the lambdas below capture the
        // locals.
        val notesState = notesState
        val tasksState = tasksState
        val jobsState = jobsState
        val usageState = usageState
        val vm = vm
        val tabState = tabState
        val errorState = errorState
        val detailState = detailState
        val open = open
        val openTask = openTask
        // Fills the width and 88% of the available height above the navigation bar, so the tab
        // body below has a bounded height to divide.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .navigationBarsPadding(),
        ) {
            Text("笔记与工作", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 22.dp))
            TabRow(selectedTabIndex = tabState.intValue) {
                // The label order must match the when branches below: 0 is notes, 1 is tasks, 2 is
                // jobs and 3 is usage.
                val labels = listOf("笔记", "任务", "运行", "用量")
                labels.forEachIndexed { index, label ->
                    Tab(
                        selected = tabState.intValue == index,
                        onClick = {
                            tabState.intValue = index
                        },
                        text = { Text(label) },
                    )
                }
            }
            errorState.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            // A tab value outside 0 to 3 leaves the body empty.
            when (tabState.intValue) {
                // weight(1f) gives the list whatever height remains after the title, the tabs and
                // any error line.
                0 -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp)) {
                    if (notesState.value.isEmpty()) {
                        item {
                            Text("暂无笔记。回应完成后可点“笔记”生成，本机只保存摘要和你显式选中的附件。")
                        }
                    }
                    // Sorts by plain string comparison, not by number: ids "9" and "10" come out
                    // as "9" then "10". Every note must carry an "id", since getString throws when
                    // it is absent.
                    val notes = notesState.value.values.sortedByDescending { it.getString("id") }
                    // The id is also the item key, so rows keep their identity when the list
                    // reorders. A click hands the id to open.
                    items(notes, key = { it.getString("id") }) { note ->
                            ListItem(
                                modifier = Modifier.clickable { open(note.getString("id")) },
                                headlineContent = { Text(note.optString("title", "未命名笔记")) },
                                supportingContent = { Text(Formatters.note(note), maxLines = 4, overflow = TextOverflow.Ellipsis) },
                            )
                        }
                }
                1 -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp)) {
                    if (tasksState.value.isEmpty()) {
                        item { Text("暂无任务。回应完成后可点“任务”生成并确认提取结果。") }
                    }
                    // Uses the same ordering and id rule as the notes list. A missing status
                    // reaches taskLabel as the empty string.
                    val tasks = tasksState.value.values.sortedByDescending { it.getString("id") }
                    items(tasks, key = { it.getString("id") }) { task ->
                            ListItem(
                                modifier = Modifier.clickable { openTask(task.getString("id")) },
                                headlineContent = { Text(task.optString("title", "未命名任务")) },
                                supportingContent = { Text(taskLabel(task.optString("status")), maxLines = 2, overflow = TextOverflow.Ellipsis) },
                            )
                        }
                }
                // This tab has no placeholder, so an empty jobs map shows a blank list.
                2 -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp)) {
                    val jobs = jobsState.value.values.sortedByDescending { it.getString("id") }
                    // A card receives its own id as detail only while the shared detail state
                    // holds that id; every other card receives null.
                    items(jobs, key = { it.getString("id") }) { job ->
                        JobCard(
                            job = job,
                            vm = vm,
                            onDetail = { id -> detailState.value = id },
                            detail = detailState.value?.takeIf { it == job.getString("id") },
                        )
                    }
                }
                3 -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("最近30天 · API 实际返回值", fontSize = 13.sp)
                    // This is null when there is no usage object or when it has no "groups" array,
                    // and either case shows the no-history message.
                    val groups = usageState.value?.optJSONArray("groups")
                    if (groups == null || groups.length() == 0) {
                        Text("本版开始记录用量；旧调用没有追溯估算。", fontSize = 12.sp)
                    } else {
                        for (index in 0 until groups.length()) {
                            val group = groups.getJSONObject(index)
                            // Missing fields fall back to the opt defaults. A group that holds
                            // only calls 3 renders " · ", then "3 次 · 输入 0 / 输出 0", then "缓存命中 0 ·
                            // 未返回用量 0 次".
                            Text(
                                "${group.optString("scope")} · ${group.optString("mode")}\n${group.optInt("calls")} 次 · 输入 ${group.optLong("input_tokens")} / 输出 ${group.optLong("output_tokens")}\n缓存命中 ${group.optLong("cached_tokens")} · 未返回用量 ${group.optInt("unknown_calls")} 次",
                                fontSize = 13.sp,
                                lineHeight = 21.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws WorkSheetContent from the sheet's plain values. Tab changes go back through onTab, and a
 * job's detail request is turned into the job's JSON text for the sheet's detail dialog.
 */
@Composable
internal fun ColumnScope.WorkSheetContent(
    notes: Map<String, JSONObject>,
    open: (String) -> Unit,
    tasks: Map<String, JSONObject>,
    openTask: (String) -> Unit,
    jobs: Map<String, JSONObject>,
    vm: ChatViewModel,
    selected: Int,
    onTab: (Int) -> Unit,
    error: String?,
    onDetails: (String) -> Unit,
    usage: JSONObject?,
) {
    // remember has no key here, so selected sets the starting tab only once, and later changes to
    // selected do not move the tab.
    val tab = remember { mutableIntStateOf(selected) }
    // The effect also fires on the first composition, so onTab receives the starting tab as well
    // as each click.
    LaunchedEffect(tab.intValue) { onTab(tab.intValue) }
    val detail = remember { mutableStateOf<String?>(null) }
    // Cleared once handed on, so the same job's details can be opened again.
    LaunchedEffect(detail.value) {
        // Pretty-prints the job's JSON with a two-space indent. If the id is no longer in jobs,
        // the bare id is passed on instead.
        detail.value?.let { id -> onDetails(jobs[id]?.toString(2) ?: id) }
        detail.value = null
    }
    // rememberUpdatedState keeps one State per map and refreshes its value on each recomposition.
    // Usage and error get a fresh MutableState whenever their value changes. A new
    // WorkSheetContent is built on every recomposition and invoked on this ColumnScope.
    WorkSheetContent(
        rememberUpdatedState(notes), rememberUpdatedState(tasks), rememberUpdatedState(jobs),
        remember(usage) { mutableStateOf(usage) }, vm, tab, remember(error) { mutableStateOf(error) }, detail,
        open, openTask,
    )(this)
}
