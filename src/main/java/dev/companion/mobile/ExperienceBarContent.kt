/*
 * Renders the body of the experience sheet as a callable object whose constructor captures every
 * state holder it reads or writes. Invoking it inside composition shows the activity title and
 * summary, the live flag, an optional purpose card, action buttons, the status of the newest look
 * request and a scrolling list of observations. The request and observation maps are read again on
 * each recomposition. Observations are sorted newest first, and the shared LazyListState jumps to
 * the top once a request finishes. All edits go into the passed MutableState objects, so the
 * caller owns those values and they outlive this composable.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Content of the experience bottom sheet: current activity, look requests and past observations. */
internal class ExperienceBarContent(
    private val live: Boolean, private val listState: LazyListState,
    private val activityState: State<JSONObject>, private val vm: ChatViewModel,
    private val attention: JSONObject, private val goalState: MutableState<String>,
    private val focusState: MutableState<String>, private val purposeEditState: MutableState<Boolean>,
    private val titleState: MutableState<String>, private val summaryState: MutableState<String>,
    private val editingState: MutableState<Boolean>, private val lookRequestsState: State<Map<String, JSONObject>>,
    private val observationsState: State<Map<String, JSONObject>>, private val nowState: MutableLongState,
    private val showState: MutableState<Boolean>, private val moreState: MutableState<Boolean>,
) {
    /**
     * A composable operator, so the instance is called like a function, and only from within
     * composition.
     */
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // fillMaxHeight(0.9f) gives the Column a bounded height, which the weighted LazyColumn
        // below needs in order to measure.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(horizontal = 22.dp).navigationBarsPadding()
        ) {
            // This scope is cancelled when the sheet leaves composition, so work the save button
            // launches in it stops with the sheet.
            val scope = rememberCoroutineScope()
            // The fallback title appears only when the key is absent, so an empty title shows as
            // empty, unlike the summary below.
            Text(
                activityState.value.optString("title", "当前共同活动"),
                style = MaterialTheme.typography.titleLarge,
            )
            // Because of ifBlank, a missing, empty or whitespace-only summary all show the hint
            // text.
            Text(
                activityState.value.optString("summary").ifBlank { "可以设置当前活动，或在 Windows 开启屏幕陪伴。" },
                modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
                fontSize = 13.sp,
            )
            Text(
                if (live) "已授权桌宠正在观察所选窗口" else "当前没有实时观察；记录只代表过去所见",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            // The purpose card exists only while live, so goal and focus can't be edited without
            // an active observation.
            if (live) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
                ) {
                    // Purpose of the live observation: goal and focus, editable in place
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // attention is a plain field, not State, so a change to it alone does not
                        // schedule a recomposition here.
                        Text(attention.optString("title"), style = MaterialTheme.typography.titleSmall)
                        // The caller holds the edit mode, so it survives this sheet being
                        // recomposed or reopened.
                        if (purposeEditState.value) {
                            // Edits write straight into goalState and focusState as typed, and
                            // the save button sends them and leaves edit mode once stored.
                            OutlinedTextField(
                                goalState.value,
                                { goalState.value = it },
                                Modifier.fillMaxWidth(),
                                label = { Text("目标") },
                            )
                            OutlinedTextField(
                                focusState.value,
                                { focusState.value = it },
                                Modifier.fillMaxWidth(),
                                label = { Text("关注点") },
                            )
                            AttentionSaveButton(scope, vm, goalState, focusState, purposeEditState)
                        } else {
                            // The read-only view shows the same states the editor writes, so
                            // unsaved typing stays visible after leaving edit mode by other means.
                            Text(goalState.value, fontSize = 13.sp)
                            Text(focusState.value, fontSize = 13.sp)
                            TextButton(onClick = { purposeEditState.value = true }) { Text("修改") }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled when not live, so no look request can be sent without an
                // active observation.
                TextButton(
                    onClick = vm::requestLook,
                    modifier = Modifier.testTag("look-now"),
                    enabled = live,
                ) { Text("现在看看") }
                // The edit buffers are filled before editingState flips, so the editor's first
                // frame already sees the current values. A missing key gives an empty string.
                TextButton(onClick = {
                    titleState.value = activityState.value.optString("title")
                    summaryState.value = activityState.value.optString("summary")
                    editingState.value = true
                }) { Text("编辑活动") }
            }
            // The newest request is the last value in the map's iteration order, so this depends
            // on the map keeping arrival order. An empty map gives null, which means no status
            // line and no scroll.
            val lastRequest = lookRequestsState.value.values.lastOrNull()
            // The latest request has finished and its observation is already in the list
            val lookCompleted = lastRequest?.optString("status") == "completed" &&
                observationsState.value.containsKey(lastRequest?.optString("observation_id"))
            // Keyed on request id and completion, the effect runs once when a new request appears
            // and once when it completes. Other recompositions do not scroll again. For example,
            // request A goes from pending to completed with its observation present, so
            // lookCompleted becomes true and the list scrolls to index 0, which is the newest
            // observation.
            LaunchedEffect(lastRequest?.optString("request_id"), lookCompleted) {
                if (lookCompleted) {
                    listState.animateScrollToItem(0)
                }
            }
            if (lastRequest != null) {
                // Here "completed" alone picks the success text, even if the observation has not
                // reached the map yet. The scroll above requires both conditions.
                val requestStatus = if (lastRequest.optString("status") == "completed") {
                    "已取得新的观察记录"
                } else if (lastRequest.optString("status") == "pending") {
                    // Reading nowState.longValue subscribes to it, so each clock update can switch
                    // a pending request to the ended text once its expires_at has passed.
                    if (afterNow(lastRequest.optString("expires_at"), nowState.longValue)) {
                        "等待桌宠取得新画面…"
                    } else {
                        "观察请求已结束，上次记录保留"
                    }
                } else {
                    "观察请求已结束，上次记录保留"
                }
                Text(requestStatus, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
            }
            // created_at values are compared as strings, which matches time order only when all
            // timestamps share one fixed format. An observation without created_at sorts last.
            val observations = observationsState.value.values.sortedByDescending { it.optString("created_at") }
            // weight(1f) gives the list whatever height is left after the header rows.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                state = listState,
                contentPadding = PaddingValues(vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The placeholder is its own item, so the list keeps its padding and layout when
                // empty.
                if (observations.isEmpty()) {
                    item {
                        Text(
                            "还没有观察记录",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                }
                // getString throws if an observation has no id. Ids must be unique, since
                // duplicate lazy keys fail, and stable keys keep each item's position as new ones
                // arrive at the top.
                items(observations, key = { it.getString("id") }) { observation ->
                    // Tapping opens the observation's details; "引用" quotes it and closes the sheet.
                    Surface(
                        onClick = { vm.openObservationDetail(observation.getString("id")) },
                        modifier = Modifier.fillMaxWidth().testTag("observation-${observation.getString("id")}"),
                        shape = MaterialTheme.shapes.medium,
                        tonalElevation = 1.dp,
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(observation.optString("summary"), fontSize = 13.sp)
                            Text(
                                observation.optString("created_at"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                            )
                            // A new QuoteObservationAction is built for each item and bound to
                            // that item's observation.
                            TextButton(onClick = QuoteObservationAction(vm, observation, showState)) { Text("引用") }
                        }
                    }
                }
                // "Load more" shows only when there are observations and moreState allows it. The
                // loaded results reach the list through observationsState.
                if (observations.isNotEmpty() && moreState.value) {
                    item {
                        TextButton(onClick = { vm.loadMoreObservations() }) { Text("加载更多") }
                    }
                }
            }
        }
    }
}
