/*
 * Records the id as the primary conversation in memory and metadata, saves each message in the
 * result, and keeps the first paging cursor for home history.
 */
package dev.companion.mobile

import org.json.JSONObject

internal suspend fun ChatRepository.ensureHome(id: String?, result: JSONObject) {
    primaryId.value = id
    dao.saveMetadata(Metadata("primary-conversation", id!!))
    val messages = result.getJSONArray("messages")
    for (index in 0 until messages.length()) {
        saveMessage(messages.getJSONObject(index))
    }
    // The cursor is set only once here; loadHomeOlder advances it afterwards.
    if (homeBefore == null) {
        homeBefore = result.nullableString("next_before")
        homeBefore?.let { before ->
            dao.saveMetadata(Metadata("home-before", before))
        }
    }
}
