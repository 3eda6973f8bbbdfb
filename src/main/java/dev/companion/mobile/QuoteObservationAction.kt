/*
 * Quotes the observation in row by its id, then sets show to false; a row without an id throws
 * first, leaving show unchanged.
 */
package dev.companion.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class QuoteObservationAction(
    private val vm: ChatViewModel,
    private val row: JSONObject,
    private val show: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.quoteObservation(row.getString("id"))
        show.value = false
    }
}
