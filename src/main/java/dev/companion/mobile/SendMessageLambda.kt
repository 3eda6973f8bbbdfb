/*
 * Seals the trimmed text, image ids, observation ids, mode and optional work task as JSON, stores
 * it as a pending message under a fresh random id, then requests a sync.
 */
package dev.companion.mobile

import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class SendMessageLambda(
    private val repository: ChatRepository,
    private val conversationId: String,
    private val text: String,
    private val imageIds: List<String>,
    private val observationIds: List<String>,
    private val mode: String,
    private val workTaskId: String?,
) {
    suspend operator fun invoke() = run {
        // Any other mode throws before speech is stopped or anything is stored.
        require(mode in listOf("message", "together")) { "未知的对话模式" }
        repository.speech.stop(true)
        val clientMessageId = UUID.randomUUID().toString()
        val images = JSONArray().apply {
            imageIds.forEach { id -> put(JSONObject().put("id", id)) }
        }
        val plaintext = JSONObject()
            .put("content", text.trim())
            .put("local_images", images)
            .put("observation_ids", JSONArray(observationIds))
            .put("mode", mode)
        // The key is left out entirely when no work task is given.
        workTaskId?.let { plaintext.put("work_task_id", it) }
        repository.dao.savePending(
            PendingMessage(
                clientMessageId,
                conversationId,
                System.currentTimeMillis(),
                repository.cipher.seal(plaintext.toString()),
            )
        )
        // Scheduling comes first, so the pending row still gets synced if the immediate attempt
        // below fails.
        repository.scheduleSync()
        // Best-effort immediate sync; failures are left to the scheduled worker.
        repository.scope.launch { runCatching { repository.syncOnce() } }
    }
}
