package dev.companion.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Opens one observation: the caller's open state takes the row, and its details are shown in the
 * observation detail sheet.
 */
internal class ObservationOpen(
    private val vm: ChatViewModel,
    private val observation: JSONObject,
    private val open: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        open.value = observation
        vm.openObservationDetail(observation.getString("id"))
    }
}
