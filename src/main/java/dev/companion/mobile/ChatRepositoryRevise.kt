package dev.companion.mobile

import androidx.room.withTransaction
import org.json.JSONObject

internal suspend fun ChatRepository.revise(action: String, message: MessageItem, token: String, content: String) {
    // Only delete asks the server to return the changed messages.
    val result = api.json("POST", "/api/v1/messages/${message.id}/revision${if (action == "delete") "?changes=true" else ""}", JSONObject().put("action", action).put("token", token).put("content", content))
    val changes = result.optJSONArray("changes")
    // No change list means a full sync instead.
    if (changes == null) {
        syncOnce()
        return
    }
    // Messages, blocked pending entries, scene and image pruning are applied together or not at
    // all.
    database.withTransaction {
        val conversations = mutableSetOf<String>()
        for (index in 0 until changes.length()) saveMessage(changes.getJSONObject(index), conversations)
        blockRevisedPending(result.getJSONObject("revision"))
        result.optJSONObject("scene")?.let {
            acceptScene(it)
            dao.saveMetadata(Metadata("scene-state", cipher.seal(scene.value.toString())))
        }
        pruneImages(conversations)
    }
    // Reconnect unless the status already reads connected.
    if (connection.value != "已连接") maintainConnection()
}
