/*
 * Saves each message from an older page of home history, then advances the home-before cursor in
 * memory and metadata.
 */
package dev.companion.mobile

import org.json.JSONObject

internal suspend fun ChatRepository.loadHomeOlder(result: JSONObject) {
    val messages = result.getJSONArray("messages")
    for (index in 0 until messages.length()) {
        saveMessage(messages.getJSONObject(index))
    }
    // A missing next_before keeps the old cursor.
    val before = result.nullableString("next_before") ?: return
    homeBefore = before
    dao.saveMetadata(Metadata("home-before", before))
}
