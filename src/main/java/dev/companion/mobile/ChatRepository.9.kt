package dev.companion.mobile

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// Suspend functions that create conversations, fetch revision previews, revise
// messages and send chat messages, each running its work on the IO dispatcher.
class ChatRepository(
    val database: ChatDatabase,
    val api: ApiClient,
    private val scope: CoroutineScope
) {

    suspend fun createConversation(): String = withContext(Dispatchers.IO) {
        val conversation = api.json("POST", "/api/v1/conversations", JSONObject().put("title", "\u65b0\u8bdd\u9898"))
        // Store the server's conversation locally before handing back its id.
        database.withTransaction {
            // The local copy is stored before the id is returned to the caller.
            database.conversationDao().upsert(conversation.toConversationEntity())
        }
        conversation.getString("id")
    }

    suspend fun revisionPreview(message: MessageItem, action: String): JSONObject = withContext(Dispatchers.IO) {
        api.json("GET", "/api/v1/messages/${message.id}/revision?action=$action")
    }

    suspend fun revise(message: MessageItem, action: String, token: String, content: String) {
        withContext(Dispatchers.IO) {
            api.json(
                "POST",
                "/api/v1/messages/${message.id}/revision",
                JSONObject()
                    .put("action", action)
                    .put("token", token)
                    .put("content", content),
            )
        }
    }

    suspend fun send(
        conversationId: String,
        text: String,
        imageIds: List<String>,
        mode: String = "message",
        observationIds: List<String> = emptyList(),
        workTaskId: String? = null,
    ): Job = withContext(Dispatchers.IO) {
        val outboxId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val userId = UUID.randomUUID().toString()
        // This id goes into the payload as assistant_message_id and also keys the placeholder row
        // below, which links the two.
        val assistantId = UUID.randomUUID().toString()
        val messageModel = messageModel(mode)
        // The outbox row and both message rows are written in one transaction, so the outbox entry
        // never exists without its user message and assistant placeholder, or the reverse.
        database.withTransaction {
            database.outboxDao().upsert(
                OutboxEntity(
                    id = outboxId,
                    conversationId = conversationId,
                    kind = "message",
                    payloadJson = JSONObject()
                        .put("content", text)
                        .put("input_mode", mode)
                        .put("recognized_observation_ids", JSONArray(observationIds))
                        .put("work_task_anchor_id", workTaskId)
                        .put("image_ids", JSONArray(imageIds))
                        .put("mode", mode)
                        .put("message_model", messageModel)
                        .put("assistant_message_id", assistantId)
                        .toString(),
                    createdAtEpochMillis = now,
                    status = "sending",
                ),
            )
            database.messageDao().upsert(MessageEntity(userId, conversationId, "user", "text", text, now, outboxStatus = "sending"))
            // At now + 1 the placeholder's timestamp is strictly later than the user message's,
            // even though both come from the same clock reading.
            database.messageDao().upsert(
                MessageEntity(assistantId, conversationId, "assistant", "text", runningMessageText(messageModel), now + 1, outboxStatus = "running"),
            )
        }
        // The job starts only after the transaction commits, so it always finds all three rows
        // stored.
        beginMessageJob(userId, assistantId, outboxId, conversationId, mode, messageModel, text, imageIds, observationIds, workTaskId)
    }

}
