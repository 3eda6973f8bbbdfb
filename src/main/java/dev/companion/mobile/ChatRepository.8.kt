package dev.companion.mobile

import android.content.Context
import androidx.room.withTransaction
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ChatRepository(
    private val context: Context,
    private val database: ChatDatabase,
    val cipher: LocalCipher,
    val settings: SecureSettings,
) {
    val dao: ChatDao = database.chatDao()

    val companionState = MutableStateFlow(JSONObject())

    val workTasks = MutableStateFlow<Map<String, JSONObject>>(emptyMap())


    val music = RecordedMusic(context, cipher)

    val replyPlans = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    @Volatile var foreground = false
    @Volatile private var tasksLoaded = false

    private var stateCursor = 0L

    // Applies a batch of incoming chat events to the local database and to the observable
    // state, then raises notifications for new messages.
    suspend fun applyEvents(events: List<JSONObject>) {
        if (events.isEmpty()) return
        val messagesToNotify = mutableListOf<MessageItem>()
        var immediateSong: JSONObject? = null
        // Filled only by message.updated events, then handed to pruneImages.
        val visibleMessages = linkedSetOf<String>()
        database.withTransaction {
            // The stored cursor is read and written in the same transaction as the event writes. A
            // missing or non-numeric value starts from 0, so every event in the batch is applied.
            var cursor = dao.metadata("cursor")?.value?.toLongOrNull() ?: 0L
            for (event in events) {
                val seq = event.getLong("delivery_seq")
                // Events at or below the stored cursor were already applied.
                if (seq <= cursor) continue
                val payload = event.getJSONObject("payload")
                when (event.getString("type")) {
                    "conversation.updated" -> saveConversation(payload)
                    "message.updated" -> {
                        val saved = saveMessage(payload, visibleMessages)
                        if (
                            saved &&
                            payload.optString("role") == "assistant" &&
                            payload.optString("status") == "completed"
                        ) {
                            val sourceId = nullableString(payload, "reply_id") ?: payload.getString("id")
                            val key = "notified:$sourceId"
                            // The "notified:" marker lets one reply source notify at most once
                            // across batches. Several messages sharing a reply_id produce a single
                            // notification.
                            if (dao.metadata(key) == null) {
                                dao.saveMetadata(Metadata(key, "1"))
                                // An unparseable created_at falls back to Long.MAX_VALUE, which
                                // never passes the age check. The limit is 7 days, or 604,800,000
                                // ms.
                                val ageMs = runCatching {
                                    System.currentTimeMillis() - Instant.parse(payload.getString("created_at")).toEpochMilli()
                                }.getOrDefault(Long.MAX_VALUE)
                                if (!foreground && ageMs < TimeUnit.DAYS.toMillis(7)) messagesToNotify.add(messageItem(payload))
                            }
                        }
                    }

                    "screen.reply.saved" -> {
                        saveMessage(payload)
                        val sourceId = nullableString(payload, "reply_id") ?: payload.getString("id")
                        // Marking the source as notified here stops a later completed
                        // message.updated for the same reply from raising a notification.
                        dao.saveMetadata(Metadata("notified:$sourceId", "1"))
                    }
                    "assistant.reply.committed" -> {
                        if (foreground) {
                            val songId = payload.optString("song_id")
                            val recorded = songId == "pian-ai" || isCover(songId)
                            val currentDevice = payload.optString("origin_device_id") == settings.deviceId
                            // play_until is in seconds, for example 12.5 becomes 12500 ms. When it
                            // is missing it becomes 0, so the song is never picked.
                            val endAt = payload.optDouble("play_until", 0.0) * 1000
                            if (recorded && currentDevice && endAt >= System.currentTimeMillis()) {
                                immediateSong = payload
                            }
                        }
                    }
                    "message.rewritten" -> {
                        speech.stop()
                        saveMessage(payload)
                    }
                    "reply.rewrite.updated" -> rewrites.update { it + (payload.getString("id") to payload) }
                    "reply.status" -> {
                        // Only events newer than the applied state cursor change the reply plans.
                        if (seq > stateCursor) {
                            val turn = payload.getString("turn_id")
                            replyPlans.update {
                                // Only these three statuses keep a plan; any other status removes
                                // the turn.
                                if (payload.optString("status") in listOf("queued", "running", "delivering")) it + (turn to payload)
                                else it - turn
                            }
                        }
                    }
                    "companion.state" -> if (seq > stateCursor) companionState.value = payload
                    "activity.updated" -> if (seq > stateCursor) {
                        currentActivity.value = payload
                        cacheExperience()
                    }
                    "vision.look.requested", "vision.look.updated" -> lookRequests.update { it + (payload.getString("request_id") to payload) }
                    "agent.job.updated" -> workJobs.update { it + (payload.getString("id") to payload) }
                    "scene.updated" -> if (payload.optInt("revision") >= scene.value.optInt("revision")) {
                        acceptScene(payload)
                        dao.saveMetadata(Metadata("scene-state", cipher.seal(payload.toString())))
                    }
                    "work.task.updated" -> {
                        val id = payload.getString("id")
                        val previous = workTasks.value[id]
                        // The first version seen is always taken. After that only a strictly
                        // higher version replaces it, and an equal version is ignored.
                        if (previous == null || payload.optInt("version") > previous.optInt("version")) {
                            workTasks.update {
                                if (payload.optString("status") in listOf("deleted", "dismissed")) it - id
                                else it + (id to payload)
                            }
                            tasksLoaded = true
                            cacheTasks()
                        }
                    }
                    "history.revised" -> {
                        speech.stop()
                        music.stop()
                        // Dropping the pending song keeps a song chosen earlier in this batch from
                        // playing after the history changes.
                        immediateSong = null
                        blockRevisedPending(payload)
                        // Notifications gathered earlier in this batch are discarded along with
                        // any already shown.
                        messagesToNotify.clear()
                        dismissMessageNotifications()
                    }
                    "note.updated" -> workNotes.update { it + (payload.getString("id") to payload) }
                    "observation.created" -> {
                        observations.update { it + (payload.getString("id") to payload) }
                        cacheExperience()
                    }
                    "conversation.deleted" -> {
                        speech.stop()
                        music.stop()
                        immediateSong = null
                        val conversationId = payload.getString("id")
                        removeLocalConversation(conversationId)
                        workTasks.update { tasks -> tasks.filterValues { it.optString("conversation_id") != conversationId } }
                        cacheTasks()
                    }
                    "chat.reset" -> {
                        speech.stop()
                        music.stop()
                        immediateSong = null
                        dao.clearMessages()
                        dao.clearConversations()
                        dao.clearPending()
                        // This also wipes the stored cursor and notified markers. The cursor is
                        // written again after the loop, so progress is kept.
                        dao.clearMetadata()
                        dao.saveMetadata(Metadata("chat-epoch", payload.getString("epoch")))
                        images.listFiles()?.forEach { file -> file.delete() }
                        companionState.value = JSONObject()
                        scene.value = JSONObject()
                        replyPlans.value = emptyMap()
                        // After a reset, the maxOf after the loop sets stateCursor back to this
                        // batch's cursor.
                        stateCursor = 0
                        messagesToNotify.clear()
                        workTasks.value = emptyMap()
                        tasksLoaded = true
                        dismissMessageNotifications()
                    }
                    "device.revoked" -> {
                        val revoked = payload.optString("device_id")
                        if (revoked == settings.deviceId) {
                            connection.value = "设备连接已被撤销"
                        }
                    }
                    else -> Unit
                }
                // Advancing after each event also skips any later event in the same batch whose
                // seq is not higher, so duplicates or reordered events apply once.
                cursor = seq
            }
            pruneImages(visibleMessages)
            dao.saveMetadata(Metadata("cursor", cursor.toString()))
            // Apart from a reset, stateCursor only moves forward.
            stateCursor = maxOf(stateCursor, cursor)
        }
        // Playback runs outside the transaction. Foreground and play_until are checked again
        // because time has passed since the event was read.
        immediateSong?.let { payload ->
            if (foreground && payload.optDouble("play_until").times(1000) >= System.currentTimeMillis()) {
                dao.message(payload.getString("message_id"))?.let {
                    music.play(messageItem(JSONObject(cipher.open(it.payload))), true)
                }
            }
        }
        messagesToNotify.forEach { message ->
            val preview = if (settings.notificationPreview) message.content.take(80) else "收到一条新消息，打开应用查看。"
            Notifications.message(
                context,
                message.conversationId,
                message.id,
                preview,
                Instant.parse(message.createdAt).toEpochMilli(),
                companionState.value.optString("name", "小安"),
            )
        }
    }

}
