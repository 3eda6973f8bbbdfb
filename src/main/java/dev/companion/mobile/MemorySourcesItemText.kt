/*
 * Displays a source item's "text" field in bodyMedium style; getString throws JSONException when
 * that key is absent.
 */
package dev.companion.mobile

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class MemorySourcesItemText(
    private val item: JSONObject,
) {
    @Composable
    operator fun invoke() {
        Text(item.getString("text"), style = MaterialTheme.typography.bodyMedium)
    }
}
