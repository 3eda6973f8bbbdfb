/*
 * Shows each quoted observation id as a selected input chip in a lazy list, and tapping the chip
 * removes that quote through the view model. The label finds the observation row by id in
 * observationRows and shows at most 18 characters of its text. Each chip also carries a test tag
 * built from its id.
 */
package dev.companion.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

private class QuotedChipItem(
    private val items: List<String>,
    private val vm: ChatViewModel,
    private val observationRows: State<Map<String, org.json.JSONObject>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // items[itemIndex] needs the list's item count to match items.size.
        val item = items[itemIndex]
        InputChip(
            selected = true,
            onClick = { vm.removeQuotedObservation(item) },
            label = {
                QuotedChipLabel(
                    item = item,
                    observationRows = observationRows,
                )
            },
            modifier = Modifier.testTag("quoted-$item"),
            trailingIcon = { Icon(Icons.Filled.Close, contentDescription = null) },
        )
    }
}

/** The quoted observation's text, or a placeholder until it is loaded. */
@Composable
fun QuotedChipLabel(item: String, observationRows: State<Map<String, org.json.JSONObject>>) {
    // A missing row, a row without "observation" or blank text all give the placeholder, because
    // optString returns "" for an absent key. A 30-character text is cut to its first 18
    // characters.
    Text(observationRows.value[item]?.optString("observation").orEmpty().ifBlank { "未载入" }.take(18), maxLines = 1)
}
