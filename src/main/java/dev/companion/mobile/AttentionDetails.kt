/*
 * Shows the current attention object's goal, optional focus and wait mode as text, and offers a
 * button that copies goal and focus into the shared editable states and sets purposeEdit to true,
 * so a separate editor can take over.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun AttentionDetails(
    attention: JSONObject,
    goal: MutableState<String>,
    focus: MutableState<String>,
    purposeEdit: MutableState<Boolean>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("这次想确认", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
        // optString gives an empty string for a missing key, so an absent or blank goal falls back
        // to the fixed text.
        Text(attention.optString("goal").ifBlank { "随情景陪看，暂时没有专门的检查任务" }, fontSize = 13.sp)
        if (attention.optString("focus").isNotBlank()) Text("关注：${attention.optString("focus")}", fontSize = 11.sp)
        // Only "change" and "reply" get their own wording; any other value, including a missing
        // key, uses the combined default.
        Text(
            when (attention.optString("wait_for")) {
                "change" -> "画面变化时再确认"
                "reply" -> "根据你下一次回应决定"
                else -> "结合画面变化与聊天决定是否再看"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
        TextButton(
            onClick = {
                goal.value = attention.optString("goal")
                focus.value = attention.optString("focus")
                purposeEdit.value = true
            },
            content = { Text("调整关注") },
        )
    }
}
