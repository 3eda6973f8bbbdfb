/*
 * Shows one observation in a bottom sheet, driven by three flows on the view model: the open id,
 * the cached observations keyed by id, and the set of quoted ids. The sheet exists only while the
 * open id is set, and each way out (dismissal, the close button, quoting or unquoting) sets it
 * back to null. Its body shows a loading line until the cache holds the row, then the row's
 * summary, selectable text and creation time.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Shows the observation in vm.observationDetail while it is set. Closing clears it; "引用" quotes
 * the observation for the next message and closes, or "移出引用" takes an already quoted one back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ObservationDetailSheet(vm: ChatViewModel) {
    val id by vm.observationDetail.collectAsStateWithLifecycle()
    val observations by vm.observations.collectAsStateWithLifecycle()
    val quoted by vm.quotedObservations.collectAsStateWithLifecycle()
    // A null id emits nothing, so clearing observationDetail is what removes the sheet.
    val current = id ?: return
    // Null until openObservationDetail has loaded an observation that was not cached.
    val observation = observations[current]
    val close = { vm.observationDetail.value = null }
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp).navigationBarsPadding().testTag("observation-detail"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("观察记录", style = MaterialTheme.typography.titleLarge)
            if (observation == null) {
                Text("正在读取观察…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            } else {
                // optString gives an empty string for a missing key, so a row without a summary
                // shows no summary line.
                if (observation.optString("summary").isNotBlank()) {
                    Text(observation.optString("summary"), style = MaterialTheme.typography.titleSmall)
                }
                SelectionContainer { Text(observation.optString("observation"), fontSize = 14.sp, lineHeight = 22.sp) }
                Text(observation.optString("created_at"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            Row {
                // The button follows the quoted set: removing goes through
                // RemoveObservationAction, and both branches close afterwards.
                if (current in quoted) {
                    TextButton(onClick = { RemoveObservationAction(vm, current)(); close() }) { Text("移出引用") }
                } else {
                    // Quoting stays disabled while the row is still loading, so only an
                    // observation already shown can be quoted.
                    TextButton(
                        onClick = {
                            vm.quoteObservation(current)
                            close()
                        },
                        enabled = observation != null,
                    ) { Text("引用") }
                }
                // Closing leaves the quoted set unchanged.
                TextButton(onClick = close) { CloseText() }
            }
        }
    }
}
