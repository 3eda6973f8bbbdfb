/*
 * Keeps an encrypted local Room store of a companion chat in step with a server, and exposes it
 * and related server state to the UI as flows. A connection loop opens a WebSocket and passes its
 * frames through a bounded channel into applyEvents in batches. A foreground poller and syncOnce
 * page the /sync endpoint through pullEvents. On the first run syncOnce builds the store from a
 * snapshot; after that it applies the remote state, pulls events and flushes the outbox of pending
 * drafts. The stored delivery cursor and the in-memory stateCursor decide which events and state
 * replies are still new, and message payloads, drafts, several metadata rows and image files are
 * sealed with the cipher before they are written.
 */
package dev.companion.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.SystemClock
import androidx.exifinterface.media.ExifInterface
import androidx.room.withTransaction
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the background scope, the state flows and the links between them, and uses the given
 * database, cipher and settings on every storage and network path. Most network methods switch to
 * Dispatchers.IO themselves.
 */
class ChatRepository(
    val context: Context,
    val database: ChatDatabase,
    val cipher: LocalCipher,
    val settings: SecureSettings,
) {
    /**
     * The client is built from the same settings object whose accessToken the connection loop
     * compares before and after refreshIfNeeded.
     */
    val api = ApiClient(settings)
    /**
     * Because of the SupervisorJob, a failing child such as the init restore or one connection
     * loop does not cancel the other coroutines in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds status text for the UI. It is written by the loop, the socket listener, onForeground,
     * disconnect and the device.revoked event.
     */
    val connection = MutableStateFlow("尚未连接")
    /**
     * Starts from the stored pairing flag. Within this class only disconnect changes it.
     */
    val paired = MutableStateFlow(settings.paired)
    /**
     * Replaced whole by applyRemoteState, by companion.state events newer than stateCursor, and by
     * the restore in init. Reset to an empty object by clearCache and chat.reset.
     */
    val companionState = MutableStateFlow(JSONObject())
    val scene = MutableStateFlow(JSONObject())
    /**
     * Set from the cached primary-conversation row at start, then from primary_conversation_id in
     * remote state when that field is present.
     */
    val primaryId = MutableStateFlow<String?>(null)
    val currentActivity = MutableStateFlow(JSONObject())
    /**
     * Observations keyed by id. Pages, single loads and observation.created events merge into this
     * map, and a later copy of an id replaces the earlier one.
     */
    val observations = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    /**
     * Cursor for the next older observations page. It is null after the last page, and also before
     * any page has been loaded.
     */
    val observationsNextBefore = MutableStateFlow<String?>(null)
    /**
     * Look-now requests keyed by request_id, filled both by lookNow's reply and by vision.look
     * events.
     */
    val lookRequests = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val rewrites = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val workJobs = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val workNotes = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val workTasks = MutableStateFlow<Map<String, JSONObject>>(emptyMap())

    /**
     * Becomes true once tasks come from a snapshot, a work.task.updated event or chat.reset. The
     * cached list restored in init is applied only while it is still false, so a slow disk read
     * cannot replace newer server data.
     */
    @Volatile private var tasksLoaded = false
    val voiceSettings = MutableStateFlow(JSONObject())
    val speech = SpeechPlayer(this)
    val music = RecordedMusic(this)
    /**
     * Active reply plans keyed by turn_id. applyRemoteState replaces the whole map, and
     * reply.status events add or remove single turns.
     */
    val replyPlans = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    /**
     * Highest cursor seen from a remote state reply or an applied event batch. A state reply with
     * a lower cursor is ignored, and state-type events at or below it are skipped. clearCache and
     * chat.reset set it back to 0.
     */
    private var stateCursor = 0L
    /**
     * Becomes true once observations or activity came from the server. After that, the cached
     * experience in init is not applied and applyRemoteState stops fetching the first observations
     * page.
     */
    @Volatile internal var experienceLoaded = false
    private var loop: Job? = null
    /**
     * elapsedRealtime of the last socket batch that was applied, or 0 while no socket is
     * delivering. The foreground poller reads it to choose how long to wait.
     */
    @Volatile private var lastSocketFrame = 0L

    @Volatile
    var foreground = false
        private set
    /**
     * Job of watchForegroundInbox. It is started by maintainConnection while in the foreground and
     * cancelled on going to background or on disconnect.
     */
    private var foregroundInbox: Job? = null
    val dao = database.dao()
    /**
     * Makes syncOnce calls run one at a time, for example the catch-up launched by the loop and a
     * sync started elsewhere.
     */
    private val syncMutex = Mutex()
    /**
     * Keeps two pullEvents calls from paging from the same stored cursor at once. Socket batches
     * do not take this lock; applyEvents' own cursor check drops events that were already applied.
     */
    private val inboxMutex = Mutex()
    /**
     * Paging cursor for older home messages. It is mirrored from the home-before metadata row and
     * cleared by clearCache.
     */
    internal var homeBefore: String? = null
    /**
     * Directory of sealed image files, named by a local random id or by a server attachment id. It
     * is created when the repository is built.
     */
    internal val images = File(context.filesDir, "images").apply { mkdirs() }

    init {
        // Restore cached state from the encrypted metadata rows.
        scope.launch {
            // Restores cached values without touching the network, so the UI has data before the
            // first sync. Each row is read independently and skipped when missing.
            primaryId.value = dao.metadata("primary-conversation")?.value
            homeBefore = dao.metadata("home-before")?.value
            // A row that fails to decrypt or parse is ignored by runCatching. Tasks from the
            // server that arrived first win through the tasksLoaded check.
            dao.metadata("work-tasks")?.let { row -> runCatching { val array = JSONArray(cipher.open(row.value)); if (!tasksLoaded) workTasks.value = buildMap { repeat(array.length()) { i -> array.getJSONObject(i).let { put(it.getString("id"), it) } } } } }
            dao.metadata("experience-state")?.let { row ->
                runCatching {
                    val state = JSONObject(cipher.open(row.value))
                    // Both the activity and the observations are guarded by experienceLoaded, so a
                    // server load that finished during this restore is not overwritten.
                    if (!experienceLoaded) currentActivity.value = state.optJSONObject("activity") ?: JSONObject()
                    val arr = state.optJSONArray("observations") ?: JSONArray()
                    if (!experienceLoaded) observations.value = buildMap { repeat(arr.length()) { i -> arr.getJSONObject(i).let { put(it.getString("id"), it) } } }
                }
            }
            // acceptScene applies its revision rule, so a cached scene never replaces a newer one
            // that has already arrived.
            dao.metadata("scene-state")?.let { row -> runCatching { acceptScene(JSONObject(cipher.open(row.value))) } }
            dao.metadata("companion-state")?.let { row ->
                runCatching {
                    val value = JSONObject(cipher.open(row.value))
                    // stateCursor 0 means no remote state or event has been applied yet, so the
                    // cached state is still the best known. The cached scene is used only when the
                    // scene flow is still empty.
                    if (stateCursor == 0L) {
                        companionState.value = value.getJSONObject("state")
                        if (scene.value.length() == 0) scene.value = value.optJSONObject("scene") ?: JSONObject()
                    }
                }
            }
        }
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // On each new default network, while paired and in the foreground or keep-alive, the
            // running loop is cancelled and a new one started, so a socket still bound to the old
            // network is not waited out.
            override fun onAvailable(network: Network) { synchronized(this@ChatRepository) { if (settings.paired && (foreground || settings.keepAlive)) { loop?.cancel(); loop = null; maintainConnection() } } }
        })
    }

    /**
     * Conversation list built from the DAO flow. The mapping runs on the IO dispatcher.
     */
    val conversations: Flow<List<ConversationItem>> = ConversationMapFlow(dao.conversations(), this).flowOn(Dispatchers.IO)
    // Stored messages merged with locally pending drafts, which sort last within their timestamp.
    val mainMessages: Flow<List<MessageItem>> = visibleMessages(dao.observeAllMessages()).combine(dao.allPending()) { durable, pending ->
        val drafts = pending.map { draft ->
            val value = JSONObject(cipher.open(draft.payload))
            // Each draft is decrypted again on every emission of either source. Its status comes
            // from the blocked flag, and its error is decrypted only when it is not blank.
            MessageItem(
                draft.id,
                draft.conversationId,
                Int.MAX_VALUE,
                "user",
                value.optString("content"),
                if (draft.blocked) "local_failed" else "pending",
                draft.error.takeIf(String::isNotBlank)?.let(cipher::open),
                null,
                value.optJSONArray("local_images")?.let { images -> (0 until images.length()).map { "local:${images.getJSONObject(it).getString("id")}" } }.orEmpty(),
                Instant.ofEpochMilli(draft.createdAt).toString(),
                true,
                value.optString("mode", "message"),
                sceneId = value.nullableString("scene_id"),
            )
        }
        (durable + drafts).sortedWith(compareBy<MessageItem> { it.createdAt }.thenBy { it.seq })
    }.flowOn(Dispatchers.IO)

    // Decrypts stored messages into display items, hiding deleted ones (VisibleMessagesLambda).
    private fun visibleMessages(rows: Flow<List<LocalMessage>>): Flow<List<MessageItem>> = flow {
        VisibleMessagesLambda(this@ChatRepository, rows)(this)
    }.flowOn(Dispatchers.IO)

    /**
     * Unlike mainMessages, no sort is applied: one conversation's drafts are appended after its
     * saved messages in DAO order, whatever their createdAt.
     */
    fun messages(id: String): Flow<List<MessageItem>> {
        return combine(visibleMessages(dao.messages(id)), dao.pending(id)) { saved, pending ->
            saved + pending.map { item ->
                val payload = JSONObject(cipher.open(item.payload))
                MessageItem(
                    item.id, id, Int.MAX_VALUE, "user", payload.optString("content"),
                    if (item.blocked) "local_failed" else "pending",
                    item.error?.takeIf { it.isNotBlank() }?.let(cipher::open),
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

    /**
     * Runs pairBody on the IO dispatcher, so callers may use it from the main thread.
     */
    suspend fun pair(server: String, code: String): Unit = withContext(Dispatchers.IO) {
        pairBody(server, code)
    }

    /**
     * Music stops only when the app goes to the background, while speech.sync runs on both
     * changes. Going to the background always stops the poller, but the socket loop survives when
     * keepAlive is set.
     */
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
            if (!settings.keepAlive) {
                loop?.cancel()
                loop = null
                connection.value = "后台连接已暂停"
            }
        }
    }

    @Synchronized
    fun maintainConnection() {
        if (!settings.paired) return
        // The poller is restarted only when it is missing or has finished, so repeated calls do
        // not start a second poller.
        if (foreground && foregroundInbox?.isActive != true) {
            foregroundInbox = scope.launch { watchForegroundInbox() }
        }
        // A running loop is kept as it is, so repeated calls from foregrounding or syncs do not
        // open a second socket.
        if (loop?.isActive == true) return
        loop = scope.launch {
            // Backoff after a pass ends or fails goes 1 s, 2 s, 4 s, 8 s, 16 s and is then capped
            // at 30 s. Any received frame resets it to 1 s.
            var backoff = 1_000L
            // Cleared after a full sync or once a catch-up has been started; set again when frames arrive.
            var catchUp = true
            // The condition is checked again before every pass, so losing pairing, or going to the
            // background without keepAlive, ends the loop after the current delay.
            while (isActive && settings.paired && (foreground || settings.keepAlive)) {
                try {
                    // While connecting, lastSocketFrame stays 0, which makes the foreground poller
                    // use its short 2 s interval.
                    lastSocketFrame = 0L
                    connection.value = "正在连接"
                    // On the very first run the full sync happens before the socket opens, so the
                    // cursor it stores is the one the subscription starts from.
                    if (dao.metadata("initialized") == null) {
                        syncOnce()
                        catchUp = false
                    } else {
                        api.refreshIfNeeded()
                    }
                    val channel = Channel<String>(256)
                    // Read after any sync above, so the listener's gap check and the subscribe
                    // message start at the newest stored cursor.
                    val cursor = dao.metadata("cursor")?.value?.toLongOrNull() ?: 0L
                    // This pass's own job: a closed or failed socket ends the pass, and the loop reconnects.
                    val job = Job(coroutineContext.job)
                    // The listener gets this pass's job, the channel and the start cursor. It only
                    // writes frames into the channel; events are applied in this coroutine.
                    val socket = api.http.newWebSocket(api.websocketRequest(), ChatSocketListener(job, channel, cursor))
                    try {
                        if (catchUp) {
                            catchUp = false
                            // The catch-up sync runs alongside the frame loop as a child of this
                            // pass, so it is cancelled with the pass. Its errors are dropped.
                            launch { runCatching { syncOnce() } }
                        }
                        var lastFrame = SystemClock.elapsedRealtime()
                        frames@ while (isActive && (foreground || settings.keepAlive)) {
                            // Waits up to 15 s for a frame. null means the wait timed out, and a
                            // closed channel gives a failed result instead.
                            val result = withTimeoutOrNull(15_000L) { channel.receiveCatching() }
                            if (result == null) {
                                // Silence of more than 45 s since the last frame ends the pass at
                                // the next timeout, so a dead socket is replaced.
                                if (SystemClock.elapsedRealtime() - lastFrame > 45_000L) break
                                val previous = settings.accessToken
                                api.refreshIfNeeded()
                                // If refreshing changed the access token, the pass ends so the
                                // next socket is opened with the new token; otherwise waiting goes
                                // on.
                                if (previous == settings.accessToken) continue else break
                            }
                            // A closed channel ends this connection.
                            val frame = result.getOrNull() ?: break
                            // A real frame shows the link works: backoff goes back to 1 s and
                            // catch-up is armed again for the next pass.
                            lastFrame = SystemClock.elapsedRealtime()
                            backoff = 1_000L
                            catchUp = true
                            // Drains frames that are already queued without suspending and applies
                            // them in one transaction. For example, 100 queued events are applied
                            // as 64 and then 36. Heartbeats are dropped and do not count toward
                            // the 64.
                            val events = mutableListOf<JSONObject>()
                            var next: String? = frame
                            while (next != null) {
                                val event = JSONObject(next)
                                // The listener's reset marks a cursor gap: the events before it are
                                // applied, then this connection ends and the next pass catches up.
                                if (event.optString("type") == "reset") { applyEvents(events); break@frames }
                                if (event.optString("type") != "heartbeat") events += event
                                // At 64 events the inner loop stops. Frames still queued are
                                // picked up by the next receive of the outer loop.
                                if (events.size == 64) break
                                next = channel.tryReceive().getOrNull()
                            }
                            applyEvents(events)
                            // Updated only after the batch has been applied, so the poller counts
                            // silence from the last applied frame.
                            lastSocketFrame = lastFrame
                        }
                    } finally {
                        // Runs on every exit route: normal end, break, exception or cancellation.
                        // After it, the listener finds its job inactive and its sends fail on the
                        // closed channel.
                        socket.cancel()
                        job.cancel()
                        channel.close()
                    }
                } catch (cause: CancellationException) {
                    // Cancellation is passed on so the loop really stops. Otherwise it would be
                    // reported as an offline error and retried.
                    throw cause
                } catch (cause: Exception) {
                    // A 401 gets its own status text, but the loop still goes on retrying with
                    // backoff.
                    connection.value = if (cause is ApiFailure && cause.status == 401) "连接已失效，请重新配对" else "暂时离线 · 自动重连"
                }
                lastSocketFrame = 0L
                delay(backoff)
                // Doubling happens after the delay, so the first retry after a healthy pass waits
                // 1 s.
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        }
    }

    /**
     * Receives callbacks on OkHttp's threads. It forwards raw frames, detects cursor gaps and ends
     * the pass by cancelling its job or closing the channel.
     */
    private inner class ChatSocketListener(
        private val owner: Job,
        private val frames: Channel<String>,
        private val startCursor: Long,
    ) : WebSocketListener() {
        /**
         * Highest syncCursor seen on this socket. It starts at the stored cursor and is sent as
         * lastSyncCursor when subscribing.
         */
        private var lastApplied = startCursor

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // If the pass already ended before the socket opened, the socket is cancelled instead
            // of subscribing.
            owner.takeIf { it.isActive }?.let {
                connection.value = "已连接"
                // Subscribes with an empty channelIds array and the last applied cursor, so the
                // server can resend events after it.
                webSocket.send(
                    JSONObject()
                        .put("type", "subscribe")
                        .put("channelIds", JSONArray())
                        .put("lastSyncCursor", lastApplied)
                        .toString(),
                )
            } ?: webSocket.cancel()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON are dropped without ending the connection.
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return
            val cursor = event.optLong("syncCursor", 0L)
            // Example: with lastApplied 10, a frame with cursor 12 means 11 was missed, so the
            // reset is queued. Cursor 11, or a frame without syncCursor (read as 0), passes
            // through.
            if (cursor > lastApplied + 1) {
                frames.trySend("""{"type":"reset"}""")
                // owner is this connection pass's job; the loop reads the reset and reconnects.
                owner.cancel()
                webSocket.close(1000, "cursor gap")
                return
            }
            // maxOf keeps a frame with a lower or missing cursor from moving the gap baseline
            // backwards.
            lastApplied = maxOf(lastApplied, cursor)
            // The channel holds 256 frames. When it is full or closed the send fails, and the
            // connection is closed instead of dropping the frame silently.
            if (frames.trySend(text).isFailure) {
                owner.cancel()
                webSocket.close(1001, "backpressure")
            }
        }

        override fun onFailure(webSocket: WebSocket, cause: Throwable, response: Response?) {
            // Closing the channel with the cause makes receiveCatching return a closed result, so
            // the frame loop breaks and the outer loop reconnects.
            frames.close(cause)
            owner.cancel()
        }

        override fun onClosed(webSocket: WebSocket, status: Int, reason: String) {
            // A normal close also ends the frame loop through the closed channel.
            frames.close()
            owner.cancel()
        }
    }

    // Polls for new events with a backoff while the app is in the foreground.
    /** Keeps the inbox fresh while the app is open, without making repeated unnecessary requests. */
    private suspend fun watchForegroundInbox() {
        // retryDelay stays 0 while pulls succeed. After failures it goes 2 s, 4 s, 8 s and so on
        // up to 30 s, and one success sets it back to 0.
        var retryDelay = 0L
        var lastAttempt = 0L
        while (currentCoroutineContext().isActive && foreground) {
            val socketFrame = lastSocketFrame
            val hasReplyWork = replyPlans.value.isNotEmpty()
            // Example: with no active reply plans and a socket frame 5 s ago, the 8 s threshold is
            // not met, so the next pull waits about 3 more seconds. With no socket or with active
            // plans the threshold is 2 s.
            val frameSilence = if (socketFrame == 0L || hasReplyWork) 2_000L else 8_000L
            val due = maxOf(lastAttempt, socketFrame)
            if (SystemClock.elapsedRealtime() - due >= maxOf(frameSilence, retryDelay)) {
                val failed = try {
                    // Only pull once the store has been initialized.
                    if (dao.metadata("initialized") != null) pullEvents()
                    false
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    true
                }
                // The first failure gives 0 × 2 = 0, which coerceIn raises to 2 s. Later failures
                // double it until the 30 s cap.
                retryDelay = if (failed) (retryDelay * 2).coerceIn(2_000L, 30_000L) else 0L
                lastAttempt = SystemClock.elapsedRealtime()
            }
            // Checks once per second. It ends soon after foreground turns false or the job is
            // cancelled.
            delay(1_000)
        }
    }

    // The sync routine: fetches the server state and, on the first run, the snapshot, stores them
    // locally and refreshes the flows.
    suspend fun syncOnce() {
        // Returning from inside withLock still releases the mutex, so an unpaired early return
        // does not block later syncs.
        syncMutex.withLock {
            if (!settings.paired) return
            api.refreshIfNeeded()
            val remote = api.json("GET", "/api/v1/companion/state")
            // A changed, non-blank chat epoch wipes the local cache. Because clearCache also
            // removes the initialized row, the check below then takes the snapshot path.
            val remoteEpoch = remote.getJSONObject("state").optString("chat_epoch")
            if (remoteEpoch.isNotBlank() && dao.metadata("chat-epoch")?.value != remoteEpoch) {
                clearCache()
                dao.saveMetadata(Metadata("chat-epoch", remoteEpoch))
            }
            // The initialized row is written together with the cursor at the end of a snapshot
            // transaction, so its presence means a snapshot was fully stored.
            val initialized = dao.metadata("initialized") != null
            if (initialized) {
                applyRemoteState(remote)
            } else {
                val snapshot = api.json("GET", "/api/v1/snapshot")
                // The snapshot is written in one transaction. The cursor and initialized rows are
                // saved last, so a failure before commit leaves the store uninitialized for the
                // next attempt.
                database.withTransaction {
                    dao.clearConversations()
                    dao.clearMessages()
                    val conversations = snapshot.getJSONArray("conversations")
                    for (index in 0 until conversations.length()) saveConversation(conversations.getJSONObject(index))
                    val messages = snapshot.getJSONArray("messages")
                    for (index in 0 until messages.length()) saveMessage(messages.getJSONObject(index))
                    val notes = snapshot.optJSONArray("notes")
                    // Notes and jobs are replaced only when the snapshot contains their arrays.
                    // Tasks are always replaced, with an empty map when the array is missing.
                    if (notes != null) workNotes.value = (0 until notes.length()).map { notes.getJSONObject(it) }.associateBy { it.getString("id") }
                    val jobs = snapshot.optJSONArray("agent_jobs")
                    if (jobs != null) workJobs.value = (0 until jobs.length()).map { jobs.getJSONObject(it) }.associateBy { it.getString("id") }
                    val tasks = snapshot.optJSONArray("work_tasks") ?: JSONArray()
                    workTasks.value = (0 until tasks.length()).map { tasks.getJSONObject(it) }.associateBy { it.getString("id") }
                    tasksLoaded = true
                    cacheTasks()
                    currentActivity.value = snapshot.optJSONObject("activity") ?: JSONObject()
                    val observationItems = snapshot.optJSONArray("observations") ?: JSONArray()
                    observations.value = (0 until observationItems.length()).map { observationItems.getJSONObject(it) }.associateBy { it.getString("id") }
                    cacheExperience()
                    experienceLoaded = true
                    dao.saveMetadata(Metadata("cursor", snapshot.getLong("cursor").toString()))
                    dao.saveMetadata(Metadata("initialized", "1"))
                }
                applyRemoteState(remote)
            }
            // After the state, events after the stored cursor are pulled, then waiting drafts are
            // sent, and finally the home conversation is checked.
            pullEvents()
            flushOutbox()
            val primary = dao.metadata("primary-conversation")?.value
            val remotePrimary = remote.nullableString("primary_conversation_id")
            // && binds tighter than ||, so ensureHome runs when there is no local primary, or when
            // the server names a different one.
            if (primary == null || remotePrimary != null && remotePrimary != primary) ensureHome()
        }
    }

    /**
     * The cursor row is read again for each page, because applyEvents advances it after each page
     * is applied.
     */
    private suspend fun pullEvents() {
        inboxMutex.withLock {
            // Page through the server events until it reports no more.
            while (true) {
                val after = dao.metadata("cursor")?.value ?: "0"
                val response = api.json("GET", "/api/v1/sync?after=$after")
                val events = response.getJSONArray("events")
                // Checks cancellation after the network call, so a cancelled poller does not apply
                // a page it already fetched.
                coroutineContext.ensureActive()
                applyEvents((0 until events.length()).map(events::getJSONObject))
                if (!response.optBoolean("has_more")) break
            }
        }
    }

    suspend fun refreshState() {
        applyRemoteState(api.json("GET", "/api/v1/companion/state"))
    }

    private suspend fun applyRemoteState(result: JSONObject) {
        // Example: with stateCursor 120, a reply carrying cursor 100 is ignored. A reply with an
        // equal cursor is still applied.
        if (result.optLong("cursor") < stateCursor) return
        stateCursor = result.optLong("cursor")
        companionState.value = result.getJSONObject("state")
        // The scene and the assistant object below both go through acceptScene's revision rule.
        // primaryId changes only when the field is present.
        result.optJSONObject("scene")?.let(::acceptScene)
        result.nullableString("primary_conversation_id")?.let { primaryId.value = it }
        result.optJSONObject("activity")?.let {
            currentActivity.value = it
            cacheExperience()
        }
        // The plan list is required (getJSONArray throws when it is missing). It replaces all
        // reply plans, keyed by turn_id.
        val plans = result.getJSONArray("plans")
        replyPlans.value = buildMap {
            for (index in 0 until plans.length()) {
                val plan = plans.getJSONObject(index)
                put(plan.getString("turn_id"), plan)
            }
        }
        voiceSettings.value = result.optJSONObject("voice") ?: JSONObject()
        speech.sync()
        // Curiosity and reflection are stored as plain JSON text, while the watermark field is
        // required, so a missing one aborts this transaction.
        database.withTransaction {
            result.optJSONObject("assistant")?.let(::acceptScene)
            result.optJSONObject("curiosity")?.let { curiosity ->
                dao.saveMetadata(Metadata("curiosity", curiosity.toString()))
            }
            result.optJSONObject("reflection")?.let { reflection ->
                dao.saveMetadata(Metadata("reflection", reflection.toString()))
            }
            dao.saveMetadata(Metadata("watermark_ms", result.getDouble("experience_watermark_ms").toString()))
        }
        // The whole reply is sealed and stored. init reads its state and scene on the next start.
        dao.saveMetadata(
            Metadata(
                "companion-state",
                cipher.seal(result.toString()),
            ),
        )
        // Until observations have come from the server once, the first page is fetched with each
        // state reply.
        if (!experienceLoaded) loadObservations()
    }

    internal suspend fun cacheExperience() {
        // Ordered by the observed_from string, so the order is textual. Only the 60 highest are
        // cached; the rest stay in memory only.
        val trail = observations.value.values.sortedByDescending { it.optString("observed_from") }
            .take(60)
        dao.saveMetadata(Metadata(
            "experience-state",
            cipher.seal(JSONObject()
                .put("activity", currentActivity.value)
                .put("observations", JSONArray(trail))
                .toString())
        ))
    }

    /**
     * Writes every current task as one sealed JSON array, which init restores on the next start.
     */
    private suspend fun cacheTasks() {
        val array = JSONArray()
        workTasks.value.values.forEach(array::put)
        dao.saveMetadata(Metadata("work-tasks", cipher.seal(array.toString())))
    }

    suspend fun loadObservations(before: String? = null): Boolean = withContext(Dispatchers.IO) {
        // Example: before "a b" gives "before=a%20b&limit=60"; with no cursor the query is just
        // "limit=60".
        val query = before?.let { "before=${Uri.encode(it)}&" }.orEmpty()
        val response = api.json("GET", "/api/v1/observations?${query}limit=60")
        val page = response.getJSONArray("observations")
        val loaded = buildMap<String, JSONObject> {
            repeat(page.length()) {
                val item = page.getJSONObject(it)
                put(item.getString("id"), item)
            }
        }
        coroutineContext.ensureActive()
        // Merges the page into the map, so entries with the same id are replaced and nothing else
        // is removed.
        observations.update { it + loaded }
        // The server's next_before is the next cursor; the last page leaves it null.
        observationsNextBefore.value = response.nullableString("next_before")
        // The return value is true when the server named another page. Marking experienceLoaded
        // also stops applyRemoteState from loading the first page again.
        experienceLoaded = true
        cacheExperience()
        response.isNull("next_before").not()
    }

    /**
     * The item is stored under the requested id, not the id inside the response.
     */
    suspend fun loadObservation(id: String) = withContext(Dispatchers.IO) {
        val item = api.json("GET", "/api/v1/observations/$id")
        observations.update { it + (id to item) }
        cacheExperience()
    }

    suspend fun lookNow() = withContext(Dispatchers.IO) {
        // A fresh random request_id goes with each call. The server's answer gives the id used as
        // the map key, which vision.look events share.
        val body = JSONObject().put("request_id", UUID.randomUUID().toString())
        val response = api.json("POST", "/api/v1/vision/look-now", body)
        val id = response.getString("request_id")
        // The request's own events may arrive before this answer; a newer state they brought is kept.
        lookRequests.update { if (id in it) it else it + (id to response) }
    }

    /**
     * Publishes the current activity, keeps the server's response and
     * caches the experience state.
     */
    suspend fun setCurrentActivity(title: String, summary: String) = withContext(Dispatchers.IO) {
        // The activity is replaced with the server's reply without checking stateCursor, so a
        // later activity.updated event with a higher seq still replaces it.
        currentActivity.value = api.json(
            "PUT",
            "/api/v1/activity",
            JSONObject().put("title", title).put("summary", summary),
        )
        cacheExperience()
    }

    /**
     * Applies a scene only when its revision is not older than the
     * retained one.
     */
    fun acceptScene(value: JSONObject) {
        // Locking on the flow object makes the compare and the write one step across threads.
        // Example: retained revision 3, an incoming 3 replaces it and an incoming 2 is dropped; a
        // missing revision counts as 0.
        synchronized(scene) {
            if (value.optInt("revision") >= scene.value.optInt("revision")) scene.value = value
        }
    }

    /**
     * Loads the home conversation and lets the helper store it. It then checks whether the newest
     * messages still have invocations left to see, and returns the conversation id.
     */
    suspend fun ensureHome(): String = withContext(Dispatchers.IO) {
        val response = api.json("GET", "/api/v1/home")
        val conversationId = response.getString("conversation_id")
        database.withTransaction {
            val messages = response.optJSONArray("messages") ?: JSONArray()
            // Sets primaryId, saves the primary-conversation row and the messages, and takes
            // home-before from next_before on the first load.
            ensureHome(conversationId, response)
            // Each value is the seq of the first message in response order that matches: one with
            // unseen invocations and one with all invocations seen (or none at all).
            var latestCompleteSeq: Long? = null
            var latestDisplayedSeq: Long? = null
            for (index in 0 until messages.length()) {
                val message = messages.getJSONObject(index)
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
            // Example: in [seq 40 complete, seq 41 with 2 invocations and 1 seen], 41 is above 40,
            // so a checkpoint of 40 is saved. If only [seq 50, 0 of 2 seen] is present, the
            // checkpoint is 49.
            latestDisplayedSeq?.let { seq ->
                if ((latestCompleteSeq ?: 0L) < seq) {
                    dao.saveMetadata(Metadata("home-local-checkpoint", cipher.seal(maxOf(0L, seq - 1L).toString())))
                }
            }
            // Picks up the home-before row the helper may have written, so loadHomeOlder has a
            // cursor.
            homeBefore = dao.metadata("home-before")?.value
        }
        conversationId
    }

    suspend fun loadHomeOlder(): Boolean = withContext(Dispatchers.IO) {
        // With no cursor yet, home is loaded once first. If there is still none, false is returned
        // and no request is made.
        val before = homeBefore ?: run {
            ensureHome()
            homeBefore
        } ?: return@withContext false
        val response = api.json(
            "GET",
            "/api/v1/home/messages?before=${URLEncoder.encode(before, "UTF-8")}",
        )
        database.withTransaction {
            // Saves the page and moves home-before to next_before (LoadHomeOlder.kt).
            loadHomeOlder(response)
        }
        response.optBoolean("has_more")
    }

    /**
     * id and updated_at are required fields. The whole JSON is sealed as the payload.
     */
    internal suspend fun saveConversation(json: JSONObject) {
        dao.saveConversation(
            LocalConversation(
                id = json.getString("id"),
                updatedAt = json.getString("updated_at"),
                payload = cipher.seal(json.toString()),
            )
        )
    }

    internal suspend fun saveMessage(
        json: JSONObject,
        imageCandidates: MutableSet<String>? = null,
    ): Boolean {
        // Returns whether the incoming copy was accepted, even when nothing had to be written
        // because it matched the stored copy.
        val existing = dao.message(json.getString("id"))
        val deleted = json.optString("status") == "deleted"
        // A deleted message is stored as a tombstone that keeps only the listed keys present in
        // the JSON, so its content and attachment ids are not kept.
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
        // Example: local updated_at 10:05, incoming 10:00, so the incoming copy is older and
        // rejected. If either time fails to parse, the copy does not count as older.
        val olderThanLocal = existingObject
            ?.optString("updated_at")
            ?.takeIf { it.isNotEmpty() }
            ?.let { localTime ->
                runCatching {
                    Instant.parse(localTime) > Instant.parse(json.getString("updated_at"))
                }.getOrDefault(false)
            } ?: false
        // A copy that is not deleted cannot replace a stored tombstone, so a deleted message stays
        // deleted.
        val deletedOverwritesLocal = !deleted && existingObject?.optString("status") == "deleted"
        // Rejected when the local copy is newer or would bring a deleted message back.
        val accepted = !olderThanLocal && !deletedOverwritesLocal
        // Compares the decrypted stored text with the new text, so an identical copy causes no
        // write.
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
                // When the caller collects candidates, it prunes them once at the end. Otherwise
                // the images of the deleted message are pruned right away.
                imageCandidates?.addAll(referenced) ?: pruneImages(referenced.toSet())
            }
        }
        // The matching draft is removed even when the copy is rejected, because the server already
        // has that message.
        json.nullableString("client_message_id")?.let { dao.removePending(it) }
        return accepted
    }

    @Throws(JSONException::class)
    private suspend fun pruneImages(candidates: Set<String>) {
        // Only plain token names that exist as files are considered. Then every stored message is
        // decrypted to find ids that are still in use, and only unused files are deleted.
        val safeCandidates = candidates
            .filter { it.matches(Regex("[A-Za-z0-9_-]+")) && File(images, it).isFile }
            .toSet()
        if (safeCandidates.isEmpty()) return
        // The scan reads all messages through the DAO, so when called inside a transaction it sees
        // that transaction's earlier writes.
        val retained = dao.allMessages()
            .flatMap { message ->
                stringList(JSONObject(cipher.open(message.payload)), "attachment_ids")
            }
            .toSet()
        (safeCandidates - retained).forEach { File(images, it).delete() }
    }

    /**
     * Only entries in the listed conversations created at or before "at" are blocked, and a fixed
     * notice is kept as their error; the draft itself stays.
     */
    private suspend fun blockRevisedPending(notice: JSONObject) {
        // The at field is compared with createdAt in epoch milliseconds. Drafts that are already
        // blocked keep their earlier error. Only the current snapshot of the pending flow is read,
        // via first().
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
                        error = cipher.seal("\u5386\u53f2\u5df2\u4fee\u6b63\uff0c\u8bf7\u68c0\u67e5\u8fd9\u6761\u5f85\u53d1\u9001\u5185\u5bb9\u540e\u91cd\u8bd5"),
                        blocked = true,
                    )
                )
            }
    }

    // Applies a batch of incoming chat events to the local database and to the observable
    // state, then raises notifications for new messages.
    suspend fun applyEvents(events: List<JSONObject>) {
        // The whole batch runs in one transaction. Playing music and posting notifications happen
        // only after the commit.
        if (events.isEmpty()) return
        val messagesToNotify = mutableListOf<MessageItem>()
        var immediateSong: JSONObject? = null
        val imageCandidates = linkedSetOf<String>()
        database.withTransaction {
            // Example: stored cursor 100 and events with delivery_seq 99, 101, 102. 99 is skipped,
            // the others are applied, and 102 is saved.
            var cursor = dao.metadata("cursor")?.value?.toLongOrNull() ?: 0L
            for (event in events) {
                // A missing delivery_seq, payload or type throws JSONException. That aborts the
                // transaction, so none of the batch's database writes or its cursor move are kept.
                val seq = event.getLong("delivery_seq")
                // Events at or below the stored cursor were already applied.
                if (seq <= cursor) continue
                val payload = event.getJSONObject("payload")
                when (event.getString("type")) {
                    "conversation.updated" -> saveConversation(payload)
                    "message.updated" -> {
                        val saved = saveMessage(payload, imageCandidates)
                        if (
                            saved &&
                            payload.optString("role") == "assistant" &&
                            payload.optString("status") == "completed"
                        ) {
                            // The notified marker is keyed by reply_id when present, so different
                            // messages of one reply notify only once. The marker is saved even
                            // when no notification is posted.
                            val sourceId = nullableString(payload, "reply_id") ?: payload.getString("id")
                            val key = "notified:$sourceId"
                            if (dao.metadata(key) == null) {
                                dao.saveMetadata(Metadata(key, "1"))
                                // A created_at that fails to parse counts as endlessly old, so
                                // that message never notifies.
                                val ageMs = runCatching {
                                    System.currentTimeMillis() - Instant.parse(payload.getString("created_at")).toEpochMilli()
                                }.getOrDefault(Long.MAX_VALUE)
                                // A notification is queued only while the app is in the background
                                // and for messages younger than 7 days.
                                if (!foreground && ageMs < TimeUnit.DAYS.toMillis(7)) messagesToNotify.add(messageItem(payload))
                            }
                        }
                    }

                    "screen.reply.saved" -> {
                        // A reply saved from the screen is marked as notified, so the
                        // message.updated event for the same source will not notify.
                        saveMessage(payload)
                        val sourceId = nullableString(payload, "reply_id") ?: payload.getString("id")
                        dao.saveMetadata(Metadata("notified:$sourceId", "1"))
                    }
                    "assistant.reply.committed" -> {
                        if (foreground) {
                            // Picks a song to play now only in the foreground, when the id is
                            // pian-ai or isCover accepts it, when it came from this device, and
                            // when play_until (in seconds) is not yet past. The last match in the
                            // batch wins.
                            val songId = payload.optString("song_id")
                            val recorded = songId == "pian-ai" || isCover(songId)
                            val currentDevice = payload.optString("origin_device_id") == settings.deviceId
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
                            // Queued, running and delivering keep the turn in the map; any other
                            // status removes it.
                            val turn = payload.getString("turn_id")
                            replyPlans.update {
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
                        // An unknown task is always accepted, while a known one needs a strictly
                        // higher version. Deleted or dismissed tasks are removed from the map.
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
                        // Stops playback, drops a pending song, blocks affected drafts and removes
                        // both the notifications queued earlier in this batch and those already
                        // shown.
                        speech.stop()
                        music.stop()
                        immediateSong = null
                        blockRevisedPending(payload)
                        messagesToNotify.clear()
                        dismissMessageNotifications()
                    }
                    "note.updated" -> workNotes.update { it + (payload.getString("id") to payload) }
                    "observation.created" -> {
                        observations.update { it + (payload.getString("id") to payload) }
                        cacheExperience()
                    }
                    "conversation.deleted" -> {
                        // Removes the conversation's rows, pending drafts and unused images, plus
                        // every task tied to it, then caches the task list again.
                        speech.stop()
                        music.stop()
                        immediateSong = null
                        val conversationId = payload.getString("id")
                        removeLocalConversation(conversationId)
                        workTasks.update { tasks -> tasks.filterValues { it.optString("conversation_id") != conversationId } }
                        cacheTasks()
                    }
                    "chat.reset" -> {
                        // Wipes all tables, including the cursor and initialized rows, and keeps
                        // only the new epoch, so a later syncOnce takes the snapshot path again.
                        speech.stop()
                        music.stop()
                        immediateSong = null
                        dao.clearMessages()
                        dao.clearConversations()
                        dao.clearPending()
                        // Later events in the same batch are still applied, and the cursor row is
                        // written again at the end of the batch.
                        dao.clearMetadata()
                        dao.saveMetadata(Metadata("chat-epoch", payload.getString("epoch")))
                        images.listFiles()?.forEach { file -> file.delete() }
                        companionState.value = JSONObject()
                        scene.value = JSONObject()
                        replyPlans.value = emptyMap()
                        stateCursor = 0
                        messagesToNotify.clear()
                        workTasks.value = emptyMap()
                        tasksLoaded = true
                        dismissMessageNotifications()
                    }
                    "device.revoked" -> {
                        // Only the status text changes here; the loop and stored credentials stay
                        // as they are.
                        val revoked = payload.optString("device_id")
                        if (revoked == settings.deviceId) {
                            connection.value = "设备连接已被撤销"
                        }
                    }
                    else -> Unit
                }
                // Unknown types also advance the cursor, so they are skipped on later pulls.
                cursor = seq
            }
            // Pruned once for the whole batch, inside the transaction, so the reference scan sees
            // every message written above.
            pruneImages(imageCandidates)
            dao.saveMetadata(Metadata("cursor", cursor.toString()))
            // Raises stateCursor to the batch's last seq, so a state reply older than these events
            // is ignored.
            stateCursor = maxOf(stateCursor, cursor)
        }
        immediateSong?.let { payload ->
            if (foreground && payload.optDouble("play_until").times(1000) >= System.currentTimeMillis()) {
                // Checked again after commit: the app must still be in the foreground and
                // play_until not yet past, and the message must exist locally to be played.
                dao.message(payload.getString("message_id"))?.let {
                    music.play(messageItem(JSONObject(cipher.open(it.payload))), true)
                }
            }
        }
        messagesToNotify.forEach { message ->
            val preview = if (settings.notificationPreview) message.content.take(80) else "收到一条新消息，打开应用查看。"
            // The preview is the first 80 characters of the content, or a fixed text when previews
            // are turned off. The companion's name falls back to a default.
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

    // Suspend functions that create conversations, fetch revision previews, revise
    // messages and send chat messages, each running its work on the IO dispatcher.
    suspend fun createConversation(): String = withContext(Dispatchers.IO) {
        // Creates the conversation on the server with a fixed default title, then stores the
        // returned JSON through the overload that takes a JSONObject.
        val conversation = api.json("POST", "/api/v1/conversations", JSONObject().put("title", "\u65b0\u8bdd\u9898"))
        // Store the server's conversation locally before handing back its id.
        database.withTransaction {
            createConversation(conversation)
        }
        conversation.getString("id")
    }

    /**
     * The action is inserted into the query string as given.
     */
    suspend fun revisionPreview(message: MessageItem, action: String): JSONObject = withContext(Dispatchers.IO) {
        api.json("GET", "/api/v1/messages/${message.id}/revision?action=$action")
    }

    /**
     * A delete asks for changes=true. If the reply has no change list, a full syncOnce is run
     * instead of the local update below.
     */
    suspend fun revise(message: MessageItem, action: String, token: String, content: String) {
        withContext(Dispatchers.IO) {
            val result = api.json(
                "POST",
                "/api/v1/messages/${message.id}/revision${if (action == "delete") "?changes=true" else ""}",
                JSONObject()
                    .put("action", action)
                    .put("token", token)
                    .put("content", content),
            )
            // With a change list, the changed messages, blocked drafts and new scene are stored in
            // one transaction, and unused images are pruned once.
            val changes = result.optJSONArray("changes")
            if (changes == null) {
                syncOnce()
                return@withContext
            }
            database.withTransaction {
                val imageCandidates = mutableSetOf<String>()
                for (index in 0 until changes.length()) saveMessage(changes.getJSONObject(index), imageCandidates)
                blockRevisedPending(result.getJSONObject("revision"))
                result.optJSONObject("scene")?.let {
                    acceptScene(it)
                    dao.saveMetadata(Metadata("scene-state", cipher.seal(scene.value.toString())))
                }
                pruneImages(imageCandidates)
            }
            // The status text is compared exactly; any other value triggers maintainConnection,
            // which returns early when a loop is already running.
            if (connection.value != "已连接") maintainConnection()
        }
    }

    /**
     * Runs SendMessageLambda on the IO dispatcher and returns the Job it produces.
     */
    suspend fun send(
        conversationId: String,
        text: String,
        imageIds: List<String>,
        mode: String = "message",
        observationIds: List<String> = emptyList(),
        workTaskId: String? = null,
    ): Job = withContext(Dispatchers.IO) {
        SendMessageLambda(this@ChatRepository, conversationId, text, imageIds, observationIds, mode, workTaskId)()
    }

    private suspend fun flushOutbox() {
        // Sends drafts in the DAO's outgoing order. A draft that fails with a non-definitive error
        // stops the flush, so later drafts wait behind it.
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
                    // The local file is stored sealed; its decrypted bytes are what gets uploaded.
                    val imageBytes = cipher.openBytes(imageFile.readBytes())
                    val upload = api.upload(imageId, imageBytes)
                    val remoteId = upload.getString("id")
                    image.put("remote_id", remoteId)
                    // Keep an encrypted copy of the image under its server id.
                    File(images, remoteId).writeBytes(cipher.sealBytes(imageBytes))
                    // Persist each new pointer before the next upload starts.
                    dao.savePending(pending.copy(payload = cipher.seal(draft.toString())))
                    // Both reused and new remote ids end up in the same order as the draft's local
                    // images.
                    remoteIds.put(remoteId)
                }
                // The draft id is sent as client_message_id, which lets saveMessage remove the
                // draft when the server copy is stored.
                val body = JSONObject()
                    .put("client_message_id", pending.id)
                    .put("content", draft.optString("content"))
                    .put("attachment_ids", remoteIds)
                    .put("mode", draft.optString("mode", "message"))
                    .put("observation_ids", draft.optJSONArray("observation_ids") ?: JSONArray())
                    .put("scene_id", draft.opt("scene_id") ?: JSONObject.NULL)
                draft.nullableString("work_task_id")?.let { body.put("work_task_id", it) }
                val serverMessage = api.json(
                    "POST",
                    "/api/v1/conversations/${pending.conversationId}/messages",
                    body
                )
                // Store the server's copy of the message inside a transaction.
                database.withTransaction { saveMessage(serverMessage) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // These statuses mark the draft blocked. Example: a 413 on draft A blocks A and B
                // is still tried, while a timeout on A saves the error and stops the flush.
                val definitive = error is ApiFailure &&
                    error.status in listOf(400, 403, 404, 409, 413, 422)
                database.withTransaction {
                    // If the draft was removed in the meantime, nothing is written.
                    val current = dao.pendingById(pending.id) ?: return@withTransaction
                    // Leave drafts the server has already acknowledged untouched.
                    if (dao.acknowledged(pending.id) != null) return@withTransaction
                    dao.savePending(
                        current.copy(
                            error = cipher.seal(error.message ?: "等待网络恢复"),
                            blocked = definitive
                        )
                    )
                }
                // A definitive failure moves on to the next draft. Any other failure ends the
                // flush and leaves the rest for the next sync.
                if (definitive) continue
                return
            }
        }
    }

    /**
     * Runs retryInBackground on the IO dispatcher.
     */
    suspend fun retry(message: MessageItem) {
        withContext(Dispatchers.IO) { retryInBackground(message) }
    }

    /**
     * Removes only the local draft; no request is sent to the server.
     */
    suspend fun discardPending(id: String) {
        dao.removePending(id)
    }

    /**
     * Cancels the parent message when there is one, otherwise this message.
     */
    suspend fun cancel(message: MessageItem): JSONObject = withContext(Dispatchers.IO) {
        api.json("POST", "/api/v1/messages/${message.parentId ?: message.id}/cancel")
    }
    /**
     * before is a message seq. The returned flag tells whether the server has more older messages.
     */
    suspend fun loadOlder(id: String, before: Int): Boolean = withContext(Dispatchers.IO) {
        val response = api.json("GET", "/api/v1/conversations/$id/messages?before=$before")
        val messages = response.getJSONArray("messages")
        database.withTransaction {
            saveOlderMessages(messages)
        }
        response.optBoolean("has_more")
    }
    /**
     * The server's updated conversation is passed to renameConversation in a transaction.
     */
    suspend fun rename(id: String, title: String): Unit = withContext(Dispatchers.IO) {
        val response = api.json("PATCH", "/api/v1/conversations/$id", JSONObject().put("title", title))
        database.withTransaction { renameConversation(response) }
    }
    /**
     * Local removal runs only after the delete request returns.
     */
    suspend fun deleteConversation(id: String): Unit = withContext(Dispatchers.IO) {
        api.json("DELETE", "/api/v1/conversations/$id")
        database.withTransaction { removeLocalConversation(id) }
    }
    /**
     * Attachment ids are collected before the rows are deleted, because afterwards those messages
     * can no longer be read.
     */
    internal suspend fun removeLocalConversation(id: String) {
        // Each message of the conversation is decrypted to collect its attachment ids.
        val removedAttachments = dao.conversationMessages(id).flatMap { JSONObject(cipher.open(it.payload)).stringList("attachment_ids") }.toSet()
        dao.removeConversation(id); dao.removeMessages(id); dao.removePendingConversation(id)
        // Runs after the deletes, so only attachments no longer referenced by any remaining message
        // lose their files.
        pruneImages(removedAttachments)
    }
    suspend fun search(query: String): List<MessageItem> = withContext(Dispatchers.IO) {
        searchServer(query)
    }
    // Downscales the picked image to at most 2048 px, applies its EXIF orientation,
    // re-encodes it as JPEG and stores it encrypted under a new random id.
    suspend fun importImage(uri: Uri): String = withContext(Dispatchers.IO) {
        // The limit is 12 MiB. Reading up to one byte more lets the size check below tell an
        // oversized file from one exactly at the limit.
        val limit = 12 * 1024 * 1024
        fun abort(message: String): Nothing { throw IOException(message) }
        // A null stream becomes an IOException, while the size and dimension checks throw
        // IllegalArgumentException through require.
        val source = context.contentResolver.openInputStream(uri)?.use {
            readBounded(it, limit + 1)
        } ?: abort("无法打开图片")
        require(source.size <= limit) { "图片不能超过 12 MB" }
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, probe)
        // The bounds pass decodes no pixels. Images without valid dimensions, or with more than 30
        // million pixels, are refused.
        require(probe.outWidth > 0 && probe.outHeight > 0 &&
            probe.outWidth.toLong() * probe.outHeight <= 30_000_000L) { "请选择有效且尺寸适中的图片" }
        val bitmapOptions = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Example: 9000×6000 needs sample size 4 (4500×3000 is still above 4096, 2250×1500 is
        // not). Halving is done in powers of two.
        while (probe.outWidth / bitmapOptions.inSampleSize > 4096 ||
            probe.outHeight / bitmapOptions.inSampleSize > 4096)
            bitmapOptions.inSampleSize *= 2
        val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, bitmapOptions)
            ?: error("图片解码失败")
        val exif = ExifInterface(source.inputStream())
        val matrix = android.graphics.Matrix().apply {
            if (exif.isFlipped) postScale(-1f, 1f)
            postRotate(exif.rotationDegrees.toFloat())
            // Scales down so the longer side is at most 2048 px and never scales up. Example:
            // 2250×1500 gives a factor of about 0.91.
            val scale = (2048f / maxOf(decoded.width, decoded.height)).coerceAtMost(1f)
            postScale(scale, scale)
        }
        val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        val stored = ByteArrayOutputStream().use {
            oriented.compress(Bitmap.CompressFormat.JPEG, 90, it); it.toByteArray()
        }
        // createBitmap may return the same bitmap when the matrix changes nothing, so decoded is
        // recycled only when it is a different object.
        if (oriented !== decoded) decoded.recycle()
        oriented.recycle()
        // Stored under a new random id. The draft later refers to it as a local image and uploads
        // it from this file.
        val id = UUID.randomUUID().toString()
        File(images, id).writeBytes(cipher.sealBytes(stored))
        id
    }
    suspend fun image(id: String): ByteArray = withContext(Dispatchers.IO) {
        loadImage(id)
    }

    /**
     * Waits for the poller and the loop to finish before clearing, so no pass writes after the
     * wipe. The revoke call is best effort.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        foregroundInbox?.cancelAndJoin()
        foregroundInbox = null
        loop?.cancelAndJoin(); loop = null
        // A failed revoke is ignored; the local settings and cache are cleared anyway.
        runCatching { api.json("POST", "/api/v1/devices/${settings.deviceId}/revoke") }
        settings.clear(); paired.value = false; connection.value = "尚未连接"; clearCache()
    }

    /**
     * Resets most in-memory state, wipes all tables (including the cursor and initialized rows)
     * and deletes every image file. The connection, paired, voice settings and observation cursor
     * flows are not touched here.
     */
    internal suspend fun clearCache() {
        music.stop()
        speech.disconnect()
        companionState.value = JSONObject()
        replyPlans.value = emptyMap()
        stateCursor = 0
        scene.value = JSONObject()
        primaryId.value = null
        homeBefore = null
        workJobs.value = emptyMap()
        workNotes.value = emptyMap()
        workTasks.value = emptyMap()
        tasksLoaded = false
        currentActivity.value = JSONObject()
        observations.value = emptyMap()
        lookRequests.value = emptyMap()
        rewrites.value = emptyMap()
        experienceLoaded = false
        // The four table wipes commit together.
        database.withTransaction {
            dao.clearMessages(); dao.clearConversations(); dao.clearPending(); dao.clearMetadata()
        }
        images.listFiles()?.forEach(File::delete)
        dismissMessageNotifications()
    }

    private fun dismissMessageNotifications() {
        // activeNotifications lists only this app's notifications, so every one of them that is
        // not ongoing is cancelled, not only message notifications.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Ongoing notifications are left in place.
        manager.activeNotifications
            .filter { it.notification.flags and Notification.FLAG_ONGOING_EVENT == 0 }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun scheduleSync() {
        // Needs a connected network. Retries back off exponentially from 15 s.
        val work = OneTimeWorkRequestBuilder<ChatSyncWorker>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS).build()
        // KEEP leaves an already queued or running chat-outbox request in place instead of adding
        // another.
        WorkManager.getInstance(context).enqueueUniqueWork("chat-outbox", ExistingWorkPolicy.KEEP, work)
    }

    fun registerFirebaseToken() {
        // Returns early when no FirebaseApp is set up. The token is sent in the repository scope,
        // and failures are ignored.
        if (FirebaseApp.getApps(context).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> scope.launch { runCatching { sendFirebaseToken(token) } } }
    }

    /**
     * BitmapFactory returns null when the stored bytes do not decode.
     */
    suspend fun loadPrivateBitmap(id: String): Bitmap? = image(id).let { bytes ->
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Fetches usage for the last 30 days on the IO dispatcher.
     */
    suspend fun workUsage(): JSONObject? = withContext(Dispatchers.IO) {
        api.json("GET", "/api/v1/usage?days=30")
    }

}
