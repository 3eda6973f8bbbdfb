/*
 * Renders one memory entry as a card and passes its button presses outward. The source, edit and
 * remove buttons only store the entry in the caller's state holders, so the caller decides what
 * happens next. The toggle button calls vm.saveMemory directly. While memorySaving is true, the
 * edit, toggle and remove buttons are disabled, but the source button is not.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Content of the card that shows one memory entry, with its source, edit, toggle and remove actions.
@Composable
internal fun ColumnScope.MemorySettingsCard(
    vm: ChatViewModel,
    entry: JSONObject,
    editMemory: MutableState<JSONObject?>,
    memorySaving: State<Boolean>,
    removeMemory: MutableState<JSONObject?>,
    sourceMemory: MutableState<JSONObject?>
) {
    Column(Modifier.padding(16.dp)) {
        // getString throws if "title" is missing, as it does for "summary" below; all other fields
        // are read with opt and fall back to defaults.
        Text(entry.getString("title"), style = MaterialTheme.typography.titleSmall)
        val kind = entry.optString("kind")
        // The label text for "story" depends on "detail" and for "agreement" on "status". A
        // missing or unknown kind, detail or status falls to its else branch.
        val kindLabel = when (kind) {
            "preference" -> "\u76f8\u5904\u504f\u597d"
            "story" -> when (entry.optString("detail")) { "important" -> "\u91cd\u8981\u7ecf\u5386"; "routine" -> "\u65e5\u5e38\u7ecf\u5386"; else -> "\u5171\u540c\u7ecf\u5386" }
            "agreement" -> when (entry.optString("status")) { "completed" -> "\u7ea6\u5b9a \u00b7 \u5df2\u5b8c\u6210"; "cancelled" -> "\u7ea6\u5b9a \u00b7 \u5df2\u53d6\u6d88"; else -> "\u7ea6\u5b9a \u00b7 \u5f85\u5b8c\u6210" }
            else -> "\u8bb0\u5f55\u4e8b\u5b9e"
        }
        // "enabled" defaults to true when absent. A disabled entry shows only the disabled suffix,
        // whatever its recall_policy.
        val policy = if (!entry.optBoolean("enabled", true)) " \u00b7 \u5df2\u505c\u7528" else if (entry.optString("recall_policy") == "only_when_asked") " \u00b7 \u4ec5\u4f60\u63d0\u53ca\u65f6\u56de\u987e" else " \u00b7 \u76f8\u5173\u65f6\u56de\u987e"
        Text("$kindLabel$policy", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, modifier = Modifier.padding(vertical = 8.dp))
        // Elvis binds tighter than ">", so a missing "source_ids" counts as length 0 and hides the
        // source button.
        Text(entry.getString("summary"), lineHeight = 22.sp, fontSize = 14.sp); Text(entry.optString("source"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp)); if (entry.optJSONArray("source_ids")?.length() ?: 0 > 0) TextButton({ sourceMemory.value = entry }) { Text("查看来源") }
        Row {
            TextButton({ editMemory.value = entry }, enabled = !memorySaving.value) { Text("编辑") }
            // The entry is copied through toString so the displayed object stays unchanged, and
            // only the copy with "enabled" flipped is saved.
            TextButton({ vm.saveMemory(JSONObject(entry.toString()).put("enabled", !entry.optBoolean("enabled", true))) }, enabled = !memorySaving.value) { Text(if (entry.optBoolean("enabled", true)) "\u505c\u7528" else "\u542f\u7528") }
            TextButton({ removeMemory.value = entry }, enabled = !memorySaving.value) { Text("删除") }
        }
    }
}
