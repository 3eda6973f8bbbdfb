/*
 * Renders a small quote label from the observation's summary, falling back to the id only when no
 * row is loaded; either text is cut to 18 characters.
 */
package dev.companion.mobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class ObservationRefLabel(private val id: String, private val observationRows: State<Map<String, JSONObject>>) {
@Composable
operator fun invoke() {
    Text(
        "引用：${(observationRows.value[id]?.optString("summary") ?: id).take(18)}",
        fontSize = 10.sp,
    )
}
}
