/*
 * Searches messages on the server, URL-encoding the query and mapping each returned JSON row to a
 * MessageItem.
 */
package dev.companion.mobile

import java.net.URLEncoder
import org.json.JSONArray

internal suspend fun ChatRepository.searchServer(query: String): List<MessageItem> {
    val path = "/api/v1/search?q=${URLEncoder.encode(query, "UTF-8")}"
    val rows = JSONArray(api.request("GET", path))
    return (0 until rows.length()).map { messageItem(rows.getJSONObject(it)) }
}
