/*
 * Renders one observation from a lazy list as an ObservationCard, marked current when it belongs
 * to the live activity.
 */
package dev.companion.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import org.json.JSONObject

@Composable
internal fun LazyItemScope.ObservationItem(items: List<JSONObject>, index: Int, live: Boolean, vm: ChatViewModel, activity: State<JSONObject>, now: MutableLongState, open: MutableState<JSONObject?>) {
    val observation = items[index]
    // The observation is current only in a live list and when its activity_id equals the
    // activity's id; optString returns a default instead of throwing on a missing key.
    val current = live && observation.optString("activity_id") == activity.value.optString("id")
    val nowMs = nowOf(now)
    // The open handler is rebuilt for each new observation, but the dismiss handler depends only
    // on vm.
    val observationOpen = remember(vm, observation) { ObservationOpen(vm, observation, open) }
    val observationDismiss = remember(vm) { ObservationDismiss(vm) }
    ObservationCard(observation, current, nowMs, observationOpen, observationDismiss)
}
