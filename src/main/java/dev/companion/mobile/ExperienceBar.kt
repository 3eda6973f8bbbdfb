package dev.companion.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * True while the ISO-8601 time iso lies after nowMs. A missing or unreadable time counts as past.
 */
internal fun afterNow(iso: String, nowMs: Long): Boolean =
    runCatching { Instant.parse(iso).toEpochMilli() > nowMs }.getOrDefault(false)

/** Reads the ticking clock, so the reader recomposes on each tick. */
internal fun nowOf(now: MutableLongState): Long = now.longValue

internal fun setMore(more: MutableState<Boolean>, value: Boolean) {
    more.value = value
}

internal fun titleOf(title: MutableState<String>): String = title.value.trim()

internal fun summaryOf(summary: MutableState<String>): String = summary.value.trim()

internal fun setEditing(editing: MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

/**
 * One observation row: tapping opens it, the close button takes it out of the quotes. A current
 * observation (from the live activity) is tinted and marked.
 */
@Composable
internal fun ObservationCard(observation: JSONObject, current: Boolean, now: Long, open: ObservationOpen, dismiss: ObservationDismiss) {
    val id = observation.getString("id")
    val created = observation.optString("created_at")
    // Whole minutes since the observation; an unreadable time shows as written.
    val minutes = runCatching { (now - Instant.parse(created).toEpochMilli()) / 60_000 }.getOrNull()
    val age = when {
        minutes == null || minutes >= 60 -> created
        minutes < 1 -> "刚刚"
        else -> "$minutes 分钟前"
    }
    Surface(
        onClick = open,
        modifier = Modifier.fillMaxWidth().testTag("observation-$id"),
        shape = MaterialTheme.shapes.medium,
        color = if (current) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text(observation.optString("summary"), fontSize = 13.sp)
                Text(
                    if (current) "当前活动 · $age" else age,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
            IconButton({ dismiss(id) }) { Icon(Icons.Filled.Close, "移出引用") }
        }
    }
}

/**
 * The bar under the top bar with the current shared activity. Tapping it opens the experience
 * sheet, which owns the states ExperienceBarContent takes, and the activity editor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExperienceBar(vm: ChatViewModel) {
    val activity = vm.currentActivity.collectAsStateWithLifecycle()
    val show = remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { show.value = true }
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .testTag("experience-bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            activity.value.optString("title").ifBlank { "当前共同活动" },
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text("观察记录", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
    if (!show.value) return

    val lookRequests = vm.repository.lookRequests.collectAsStateWithLifecycle()
    val observations = vm.observations.collectAsStateWithLifecycle()
    val nextBefore by vm.repository.observationsNextBefore.collectAsStateWithLifecycle()
    // An activity with an attention object is being watched live by the desktop companion.
    val attention = activity.value.optJSONObject("attention")
    // Seeded again whenever the server's attention changes, e.g. after a save.
    val goal = remember(attention?.toString()) { mutableStateOf(attention?.optString("goal").orEmpty()) }
    val focus = remember(attention?.toString()) { mutableStateOf(attention?.optString("focus").orEmpty()) }
    val purposeEdit = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val summary = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    // Older pages remain while the server gave a cursor for the next one.
    val more = remember(nextBefore) { mutableStateOf(nextBefore != null) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The newest page is loaded again each time the sheet opens.
    LaunchedEffect(Unit) { vm.execute { ExperienceBarLoadObservations(vm)() } }
    // The clock ticks only while a look request is still waiting, so its text turns to "ended"
    // when it expires.
    LaunchedEffect(lookRequests.value) {
        now.longValue = System.currentTimeMillis()
        while (lookRequests.value.values.any { it.optString("status") == "pending" && afterNow(it.optString("expires_at"), now.longValue) }) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    ModalBottomSheet(onDismissRequest = { show.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        ExperienceBarContent(
            attention != null, listState, activity, vm, attention ?: JSONObject(), goal, focus, purposeEdit,
            title, summary, editing, lookRequests, observations, now, show, more,
        )(this)
    }
    if (editing.value) {
        AlertDialog(
            onDismissRequest = { setEditing(editing, false) },
            confirmButton = { SaveButton(scope, vm, title, summary, editing) },
            dismissButton = { TextButton({ setEditing(editing, false) }) { Text("取消") } },
            title = { Text("编辑活动") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(title.value, { title.value = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("活动") }, singleLine = true)
                    OutlinedTextField(summary.value, { summary.value = it }, Modifier.fillMaxWidth(), label = { Text("说明") }, minLines = 3)
                }
            },
        )
    }
}
