/*
 * Renders the save action for a memory edit form: on click it copies the original memory JSON,
 * overwrites title, summary and keywords from the form state, passes it to the view model's
 * saveMemory and closes the editor by clearing edit.
 */
package dev.companion.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONArray
import org.json.JSONObject

private class MemorySettingsSaveButton(
    private val keywords: MutableState<String>,
    private val vm: ChatViewModel,
    private val entry: JSONObject,
    private val title: MutableState<String>,
    private val summary: MutableState<String>,
    private val edit: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke() {
        val save = remember(
            vm,
            entry,
            summary,
            title,
            keywords,
        ) {
            {
                // Splits on full-width or ASCII commas, trims and drops blanks, so "a，b, ,c"
                // becomes ["a","b","c"].
                val tags = keywords.value
                    .split("，", ",")
                    .map(String::trim)
                    .filter(String::isNotBlank)

                val payload = JSONObject(entry.toString())
                    .put("title", title.value.trim())
                    .put("summary", summary.value.trim())
                    .put("keywords", JSONArray(tags))

                vm.saveMemory(payload)
                edit.value = null
            }
        }

        TextButton(
            onClick = save,
            enabled = title.value.isNotBlank() && summary.value.isNotBlank() && keywords.value.isNotBlank()
        ) { Text("保存") }
    }
}
