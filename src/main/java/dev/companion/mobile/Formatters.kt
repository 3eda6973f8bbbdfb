package dev.companion.mobile

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object Formatters {
    /**
     * The line under a note's title in the work sheet: its summary and when it last changed, e.g.
     * "周会要点 · 05-02 14:30". Missing parts are left out; a time that is not ISO-8601 is dropped.
     */
    fun note(note: JSONObject): String {
        val updated = runCatching {
            Instant.parse(note.getString("updated_at"))
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        }.getOrDefault("")
        return listOf(note.optString("summary"), updated).filter { it.isNotBlank() }.joinToString(" · ")
    }
}
