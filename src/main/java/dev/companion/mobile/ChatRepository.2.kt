package dev.companion.mobile

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatRepository {
    /**
     * Volatile so threads outside the lock see the latest value.
     */
    @Volatile
    var foreground = false
        private set
    private lateinit var settings: SecureSettings
    private var loop: Job? = null
    private var foregroundInbox: Job? = null
    private lateinit var connection: MutableStateFlow<String>
    lateinit var workNotes: MutableStateFlow<Map<String, JSONObject>>
        private set
    lateinit var workTasks: MutableStateFlow<Map<String, JSONObject>>
        private set
    lateinit var voiceSettings: MutableStateFlow<JSONObject>
        private set
    lateinit var speech: SpeechPlayer
        private set
    lateinit var music: RecordedMusic
        private set
    lateinit var replyPlans: MutableStateFlow<Map<String, JSONObject>>
        private set

    lateinit var dao: ChatDao
        private set
    lateinit var conversations: Flow<List<ConversationItem>>
        private set
    lateinit var mainMessages: Flow<List<MessageItem>>
        private set

    // Decrypts stored messages into display items, emitting only when the list changes.
    private fun visibleMessages(rows: Flow<List<LocalMessage>>): Flow<List<MessageItem>> = flow {
        // Starting from an empty list means an empty first read is never emitted, so an empty
        // conversation emits nothing until it has a stored row.
        var previous = emptyList<MessageItem>()
        while (true) {
            val messages = withContext(Dispatchers.IO) {
                rows.first().map { message ->
                    val payload = JSONObject(getCipher().open(message.payload))
                    val local = payload.optJSONArray("local_images")?.let { items ->
                        (0 until items.length()).map { index -> "local:${items.getJSONObject(index).getString("id")}" }
                    } ?: emptyList()
                    // A row with a server sequence is always shown as complete. Rows without one
                    // sort last through Int.MAX_VALUE. Assistant rows always count as synced.
                    MessageItem(
                        id = message.id,
                        conversationId = message.conversationId,
                        sequence = message.serverSequence ?: Int.MAX_VALUE,
                        role = message.role,
                        text = payload.optString("content"),
                        status = if (message.serverSequence == null) message.status else "complete",
                        error = message.error?.let(getCipher()::open),
                        images = local,
                        createdAt = Instant.ofEpochMilli(message.createdAt).toString(),
                        synced = message.status == "acknowledged" || message.status == "complete" || message.role == "assistant",
                        scene = payload.optString("mode", "message"),
                        sceneId = payload.nullableString("scene_id"),
                    )
                }
            }
            // Emits only when the rebuilt list differs from the last one by equals, so unchanged
            // polls reach no collector.
            if (messages != previous) {
                emit(messages)
                previous = messages
            }
            // Polls a fresh snapshot with first() every 250 ms instead of collecting the DAO flow,
            // so changes appear with up to that delay.
            delay(250)
        }
    }.flowOn(Dispatchers.IO)

    fun messages(id: String): Flow<List<MessageItem>> {
        // combine emits only after both sources have emitted once. Pending items are always
        // appended after the saved ones.
        return combine(visibleMessages(dao.messages(id)), dao.pending(id)) { saved, pending ->
            saved + pending.map { item ->
                val payload = JSONObject(getCipher().open(item.payload))
                // Blocked pending items show as local_failed. A blank error is dropped before
                // decryption.
                MessageItem(
                    item.id, id, Int.MAX_VALUE, "user", payload.optString("content"),
                    if (item.blocked) "local_failed" else "pending",
                    item.error?.takeIf { it.isNotBlank() }?.let(getCipher()::open),
                    null,
                    payload.optJSONArray("local_images")?.let { list ->
                        (0 until list.length()).map { "local:${list.getJSONObject(it).getString("id")}" }
                    } ?: emptyList(),
                    Instant.ofEpochMilli(item.createdAt).toString(), true,
                    payload.optString("mode", "message"),
                    sceneId = payload.nullableString("scene_id"),
                )
            }
        }.flowOn(Dispatchers.IO)
    }

    suspend fun pair(server: String, code: String): Unit = withContext(Dispatchers.IO) {
        pairBody(server, code)
    }

    @Synchronized
    fun onForeground(value: Boolean) {
        foreground = value
        if (!value) music.stop()
        speech.sync()
        if (value) {
            maintainConnection()
        } else {
            foregroundInbox?.cancel()
            foregroundInbox = null
            // With keepAlive, the loop keeps running in the background. Otherwise it is cancelled
            // and the status text is replaced.
            if (!settings.keepAlive) {
                loop?.cancel()
                loop = null
                connection.value = "后台连接已暂停"
            }
        }
    }

}
