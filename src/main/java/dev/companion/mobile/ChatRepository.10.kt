package dev.companion.mobile

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ChatRepository(context: Context) {
    private val database = ChatDatabase.get(context)
    val cipher = LocalCipher(context.applicationContext)
    private val api = ApiClient()
    val dao = database.chatDao()
    private val images = File(context.filesDir, "images").apply { mkdirs() }

    /**
     * Sends queued drafts in the order returned by the DAO, uploading each draft's images before
     * its message.
     */
    private suspend fun flushOutbox() {
        for (pending in dao.outgoing()) {
            try {
                val draft = JSONObject(cipher.open(pending.payload))
                val remoteIds = JSONArray()
                val localImages = draft.optJSONArray("local_images") ?: JSONArray()
                // An image that already has a remote id was uploaded before; reuse that id
                // instead of uploading it again.
                for (index in 0 until localImages.length()) {
                    val image = localImages.getJSONObject(index)
                    val existing = image.nullableString("remote_id")
                    if (existing != null) {
                        remoteIds.put(existing); continue
                    }
                    val imageId = image.getString("id")
                    val imageFile = File(images, imageId)
                    val imageBytes = cipher.openBytes(imageFile.readBytes())
                    val upload = api.upload(imageId, imageBytes)
                    val remoteId = upload.getString("id")
                    image.put("remote_id", remoteId)
                    // Keep an encrypted copy of the image under its server id.
                    File(images, remoteId).writeBytes(cipher.sealBytes(imageBytes))
                    // Persist each new pointer before the next upload starts.
                    dao.savePending(pending.copy(payload = cipher.seal(draft.toString())))
                    remoteIds.put(remoteId)
                }
                val body = JSONObject()
                    .put("client_message_id", pending.id)
                    .put("content", draft.optString("content"))
                    .put("attachment_ids", remoteIds)
                    .put("mode", draft.optString("mode", "message"))
                    .put("observation_ids", draft.optJSONArray("observation_ids") ?: JSONArray())
                    .put("scene_id", draft.opt("scene_id") ?: JSONObject.NULL)
                // Omitted entirely, not sent as null, when the draft has no task.
                draft.nullableString("work_task_id")?.let { body.put("work_task_id", it) }
                val serverMessage = api.json(
                    "POST",
                    "/api/v1/conversations/${pending.conversationId}/messages",
                    body
                )
                // Store the server's copy of the message inside a transaction.
                database.withTransaction { saveMessage(serverMessage) }
            } catch (error: CancellationException) {
                // Cancellation must escape; otherwise it would be recorded as a send error on the
                // draft.
                throw error
            } catch (error: Exception) {
                // These statuses block the draft permanently; any other failure leaves it
                // retryable.
                val definitive = error is ApiFailure &&
                    error.status in listOf(400, 403, 404, 409, 413, 422)
                database.withTransaction {
                    // The draft may have been discarded while the request was running; then there
                    // is nothing to record.
                    val current = dao.pendingById(pending.id) ?: return@withTransaction
                    // Leave drafts the server has already acknowledged untouched.
                    if (dao.acknowledged(pending.id) != null) return@withTransaction
                    // Copy the re-read row, not the loop's snapshot, so image pointers saved
                    // during this attempt are kept.
                    dao.savePending(
                        current.copy(
                            error = cipher.seal(error.message ?: "等待网络恢复"),
                            blocked = definitive
                        )
                    )
                }
                // A blocked draft is skipped so later drafts still go out; any other failure stops
                // the flush and leaves the rest queued.
                if (definitive) continue
                return
            }
        }
    }

    suspend fun retry(message: MessageItem) {
        withContext(Dispatchers.IO) { retryInBackground(message) }
    }

    suspend fun discardPending(id: String) {
        dao.removePending(id)
    }

}
