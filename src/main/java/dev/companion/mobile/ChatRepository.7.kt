package dev.companion.mobile

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This file shows part 7 of 12 of the class ChatRepository. This part covers loading the home
// conversation and older home messages, saving conversations and messages, pruning unused
// images, and blocking revised pending messages.
class ChatRepository(
    context: Context,
    val api: ApiClient,
    val database: ChatDatabase,
    private val cipher: LocalCipher,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dao = database.chatDao()
    private val images = File(context.filesDir, "images").apply { mkdirs() }
    private var homeBefore: String? = null

    /**
     * The checkpoint and the local checkpoint are written in one transaction, so a failure part
     * way leaves neither half applied.
     */
    suspend fun ensureHome(): String = withContext(Dispatchers.IO) {
        val response = api.json("GET", "/api/v1/home")
        val conversationId = response.getString("conversation_id")
        database.withTransaction {
            val messages = response.optJSONArray("messages") ?: JSONArray()
            // A positive "before" from the server wins; otherwise the smallest "seq" or positive
            // "home_seq" is used, and with no messages the result is null.
            val before = response.optLong("before").takeIf { it > 0 }
                ?: minOf(
                    (0 until messages.length()).minOfOrNull { index ->
                        messages.getJSONObject(index).optLong("seq")
                    } ?: Long.MAX_VALUE,
                    (0 until messages.length()).minOfOrNull { index ->
                        messages.getJSONObject(index).optLong("home_seq").takeIf { it > 0 } ?: Long.MAX_VALUE
                    } ?: Long.MAX_VALUE,
                ).takeIf { it != Long.MAX_VALUE }
            val existingHomeBefore = dao.checkpoint(conversationId)?.let(cipher::open)
                ?.toLongOrNull()
            // The stored cursor only moves to an older position, unless there is no new value or
            // no readable old one, in which case it becomes "0".
            if (before == null || existingHomeBefore == null || before < existingHomeBefore) {
                dao.saveCheckpoint(conversationId, cipher.seal((before ?: 0L).toString()))
            }
            var latestCompleteSeq: Long? = null
            var latestDisplayedSeq: Long? = null
            // Only the first message with unseen invocations and the first complete message count;
            // later matches are ignored.
            for (index in 0 until messages.length()) {
                val message = messages.getJSONObject(index)
                saveMessage(message)
                val seq = message.getLong("seq")
                if (
                    latestDisplayedSeq == null
                    && message.optInt("invocation_total") > 0
                    && message.optInt("invocation_seen") < message.optInt("invocation_total")
                ) {
                    latestDisplayedSeq = seq
                }
                if (latestCompleteSeq == null) {
                    val complete = message.optInt("invocation_total").let { total ->
                        total == 0 || (total > 0 && message.optInt("invocation_seen") >= total)
                    }
                    if (complete) latestCompleteSeq = seq
                }
            }
            latestDisplayedSeq?.let { seq ->
                if ((latestCompleteSeq ?: 0L) < seq) {
                    dao.saveLocalCheckpoint(conversationId, cipher.seal(maxOf(0L, seq - 1L).toString()))
                }
            }
            // This is read back from the store, so it holds the value that was kept, not
            // necessarily the one just computed.
            homeBefore = dao.checkpoint(conversationId)?.let(cipher::open)
        }
        conversationId
    }

    suspend fun loadHomeOlder(): Boolean = withContext(Dispatchers.IO) {
        val before = homeBefore ?: run {
            ensureHome()
            homeBefore
        } ?: return@withContext false
        val response = api.json(
            "GET",
            "/api/v1/home/messages?before=${URLEncoder.encode(before, "UTF-8")}",
        )
        database.withTransaction {
            // Without a positive "before", the cursor stays where it was and the next call asks
            // for the same page again.
            response.optLong("before").takeIf { it > 0 }?.let { homeBefore = it.toString() }
            val messages = response.optJSONArray("records") ?: JSONArray()
            for (index in 0 until messages.length()) saveMessage(messages.getJSONObject(index))
        }
        response.optBoolean("has_more")
    }

    private suspend fun saveConversation(json: JSONObject) {
        dao.saveConversation(
            LocalConversation(
                id = json.getString("id"),
                updatedAt = json.getString("updated_at"),
                payload = cipher.seal(json.toString()),
            )
        )
    }

    private suspend fun saveMessage(
        json: JSONObject,
        imageCandidates: MutableSet<String>? = null,
    ): Boolean {
        val existing = dao.message(json.getString("id"))
        val deleted = json.optString("status") == "deleted"
        // A deleted message keeps only these fields, so its content and attachment list are not
        // stored.
        val stored = if (deleted) {
            JSONObject(
                json,
                arrayOf(
                    "id", "conversation_id", "seq", "role", "client_message_id",
                    "created_at", "updated_at", "status",
                ),
            ).toString()
        } else {
            json.toString()
        }
        val existingJson = existing?.let { cipher.open(it.payload) }
        val existingObject = existingJson?.let(::JSONObject)
        val olderThanLocal = existingObject
            ?.optString("updated_at")
            ?.takeIf { it.isNotEmpty() }
            ?.let { localTime ->
                runCatching {
                    // A timestamp that is missing or cannot be parsed counts as not older, so the
                    // incoming copy is accepted.
                    Instant.parse(localTime) > Instant.parse(json.getString("updated_at"))
                }.getOrDefault(false)
            } ?: false
        val deletedOverwritesLocal = !deleted && existingObject?.optString("status") == "deleted"
        // Rejected when the local copy is newer or would bring a deleted message back.
        val accepted = !olderThanLocal && !deletedOverwritesLocal
        // An identical payload is not written again.
        if (accepted && existingJson != stored) {
            dao.saveMessage(
                LocalMessage(
                    id = json.getString("id"),
                    conversationId = json.getString("conversation_id"),
                    seq = json.getInt("seq"),
                    clientMessageId = json.nullableString("client_message_id"),
                    payload = cipher.seal(stored),
                )
            )
            if (deleted && existingObject != null) {
                val referenced = stringList(existingObject, "attachment_ids")
                // The deleted copy is already saved without its attachments, so its old references
                // no longer keep those files.
                imageCandidates?.addAll(referenced) ?: pruneImages(referenced.toSet())
            }
        }
        // The pending entry is cleared even when the incoming copy is rejected.
        json.nullableString("client_message_id")?.let { dao.removePending(it) }
        return accepted
    }

    @Throws(JSONException::class)
    private suspend fun pruneImages(candidates: Set<String>) {
        // Only plain names are allowed, so no path can reach outside the image directory.
        val safeCandidates = candidates
            .filter { it.matches(Regex("[A-Za-z0-9_-]+")) && File(images, it).isFile }
            .toSet()
        if (safeCandidates.isEmpty()) return
        val retained = dao.allMessages()
            .flatMap { message ->
                stringList(JSONObject(cipher.open(message.payload)), "attachment_ids")
            }
            .toSet()
        (safeCandidates - retained).forEach { File(images, it).delete() }
    }

    /**
     * Only entries in the listed conversations created at or before "at" are blocked, and their
     * content is replaced by a fixed notice.
     */
    private suspend fun blockRevisedPending(notice: JSONObject) {
        val conversations = stringList(notice, "conversation_ids").toSet()
        dao.allPending().first()
            .filter {
                !it.blocked
                    && it.conversationId in conversations
                    && it.createdAt <= notice.optLong("at")
            }
            .forEach {
                dao.savePending(
                    it.copy(
                        payload = cipher.seal("\u5386\u53f2\u5df2\u4fee\u6b63\uff0c\u8bf7\u68c0\u67e5\u8fd9\u6761\u5f85\u53d1\u9001\u5185\u5bb9\u540e\u91cd\u8bd5"),
                        blocked = true,
                    )
                )
            }
    }
}
