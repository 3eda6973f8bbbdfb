// Stand-in for the companion server, for tests and the start: a plain in-memory server on 127.0.0.1 (MockWebServer) that pairs devices, keeps the chat and settings, answers the app's calls from that state, sends each change as an event and makes replies from the user's own words (no model).
package dev.companion.stub

import java.net.InetAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** Public face for tests and the start: lifecycle, a few knobs, and the seeding/inspection calls. */
class StandInServer {
    private val server = MockWebServer()
    internal val executor = Executors.newScheduledThreadPool(2) { Thread(it, "stand-in").apply { isDaemon = true } }
    val pairingCode: String = (100_000 + SecureRandom().nextInt(900_000)).toString()
    /** http://127.0.0.1:PORT, set by [start]. */
    lateinit var url: String
        private set
    val pairingLink: String get() = "aqua://pair?server=${URLEncoder.encode(url, "UTF-8")}&code=$pairingCode"
    /** How long a reply waits before it is made; a test sets it large to keep a reply pending. */
    @Volatile var replyDelayMs = 300L
    @Volatile var accessTtlSeconds = 3600L
    /** How long the look-now answer takes on the wire (a slow network); the look itself completes 100 ms after the request. */
    @Volatile var lookAnswerDelayMs = 0L
    /** How long every answer takes on the wire (network latency). */
    @Volatile var latencyMs = 0L
    /** False after [closeEventSockets]: event socket upgrades are refused, so the app polls /sync. */
    @Volatile var acceptEventSockets = true
    @Volatile var lastPushToken: String? = null
        internal set
    private val log = mutableListOf<String>()
    /** "METHOD /path?query" of every request, in order. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    // State; every read and change happens under synchronized(this).
    internal val events = mutableListOf<JSONObject>()
    internal val sockets = mutableMapOf<WebSocket, String>()
    internal var cursor = 0L
    private var lastMs = 0L
    internal var messageSeq = 0L
    internal val conversations = linkedMapOf<String, JSONObject>()
    internal val messages = linkedMapOf<String, JSONObject>()
    internal val attachments = mutableMapOf<String, Pair<String, ByteArray>>()
    internal val attachmentByClient = mutableMapOf<String, String>()
    internal val devices = linkedMapOf<String, JSONObject>()
    internal val accessTokens = mutableMapOf<String, Pair<String, Long>>()
    internal val refreshTokens = mutableMapOf<String, String>()
    internal var lastDeviceId = ""
    internal val plans = linkedMapOf<String, JSONObject>()
    internal val pending = mutableMapOf<String, Pending>()
    internal val revisionTokens = mutableMapOf<String, JSONObject>()
    internal var conflictNext = false
    internal val memories = linkedMapOf<String, JSONObject>()
    internal val contacts = linkedMapOf<String, JSONObject>()
    internal val notes = linkedMapOf<String, JSONObject>()
    internal val tasks = linkedMapOf<String, JSONObject>()
    internal val taskFiles = mutableMapOf<String, JSONObject>()
    internal val jobs = linkedMapOf<String, JSONObject>()
    internal val observations = linkedMapOf<String, JSONObject>()
    internal val lookRequests = mutableMapOf<String, JSONObject>()
    internal val covers = mutableMapOf<String, JSONObject>()
    internal val recordings = mutableMapOf<String, Int>()
    internal val rewriteCounts = mutableMapOf<String, Int>()
    internal val usage = mutableListOf<Usage>()
    internal val scene = JSONObject().put("revision", 0)
    internal val provider = JSONObject().put("base_url", "").put("model", "").put("vision", false)
        .put("thinking", false).put("configured", false).put("allow_local_backend", false)
    internal val identity = JSONObject().put("display_name", "小安").put("persona", "").put("system_instructions", "")
    internal val voice = JSONObject().put("enabled", true).put("configured", true)
    internal val memoryConfig = JSONObject().put("automatic", true).put("pending", 0).put("failed", 0)
    internal val state = JSONObject().put("chat_epoch", newId()).put("name", identity.getString("display_name"))
        .put("display", "看手机").put("activity", "phone")
    internal val activity = JSONObject().put("id", newId()).put("title", "").put("summary", "")
        .put("attention", JSONObject().put("title", "").put("goal", "").put("focus", "").put("wait_for", "change"))
    val homeId: String = newConversation(identity.getString("display_name")).getString("id")
    internal val life = JSONObject().put("chat_bubbles", true).put("merge_seconds", 4.0).put("max_merge_seconds", 20)
        .put("bubble_gap_seconds", 1.5).put("respect_activity", true).put("automatic_routine", false)
        .put("sleep_start_hour", 23).put("wake_hour", 7).put("leisure_delay_seconds", 0).put("reading_delay_seconds", 60)
        .put("exercise_delay_seconds", 300).put("work_delay_seconds", 120).put("proactive_enabled", false)
        .put("main_conversation_id", homeId).put("proactive_daily_limit", 3).put("proactive_interval_minutes", 120)
        .put("proactive_jitter_minutes", 45).put("quiet_enabled", false).put("quiet_start_hour", 0)
        .put("quiet_end_hour", 7).put("timezone", "UTC")

    fun start() {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(log) { log += "${request.method} ${request.path}" }
                return handle(request).setHeadersDelay(latencyMs, TimeUnit.MILLISECONDS)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}"
        val beat = JSONObject().put("type", "heartbeat").toString()
        // Every 20 s: past the app's 15 s token check on a quiet socket, within its 45 s give-up.
        executor.scheduleAtFixedRate({ synchronized(this) { sockets.keys.forEach { it.send(beat) } } }, 20, 20, TimeUnit.SECONDS)
        println("Stand-in companion server at $url, pairing code $pairingCode, link $pairingLink")
    }

    fun shutdown() {
        executor.shutdownNow()
        synchronized(this) { sockets.keys.forEach { it.close(1001, "server shutting down") }; sockets.clear() }
        server.shutdown()
    }

    fun received(pathPrefix: String): Boolean = requests.any { it.substringAfter(' ').startsWith(pathPrefix) }

    /** How many requests began with [request] ("METHOD /path…"). */
    fun count(request: String): Int = requests.count { it.startsWith(request) }

    /** A message the server itself adds (as a proactive reply would); returns its id. */
    fun addAssistantMessage(conversationId: String = homeId, text: String): String = synchronized(this) {
        addMessage(conversationId, "assistant", text).getString("id")
    }

    /** A message the companion sends with one image (a one-colour PNG); returns the message id. */
    fun addAssistantImage(text: String): String = synchronized(this) {
        val image = addPng(text)
        addMessage(homeId, "assistant", text) { put("attachment_ids", JSONArray().put(image)) }.getString("id")
    }

    fun seedObservation(text: String): String = synchronized(this) { addObservation(text).getString("id") }

    /** A running task anchored at the home conversation's latest message, with a text file and an image file. */
    fun seedWorkTask(goal: String): String = synchronized(this) {
        val id = newId()
        val image = addPng(goal)
        taskFiles["$id/text"] = JSONObject().put("kind", "text").put("content", "# $goal\n\n- 理解要求\n- $goal\n")
        taskFiles["$id/image"] = JSONObject().put("kind", "image").put("attachment_id", image)
        val anchor = messages.values.lastOrNull { it.getString("conversation_id") == homeId }?.getString("id")
        val task = JSONObject().put("id", id).put("version", 1).put("status", "running").put("conversation_id", homeId)
            .put("anchor_message_id", anchor ?: JSONObject.NULL).put("goal", goal).put("title", goal)
            .put("checkpoint", "正在处理：$goal").put("can_continue", false).put("requires_review", false)
            .put("steps", JSONArray().put(step("理解要求", "completed")).put(step(goal, "running")))
            .put("instructions", JSONArray())
            .put("files", JSONArray().put(JSONObject().put("id", "text").put("label", "$goal.md").put("kind", "text"))
                .put(JSONObject().put("id", "image").put("label", "$goal.png").put("kind", "image")))
        tasks[id] = task
        emit("work.task.updated", task)
        id
    }

    /** A note; it is also referenced under the latest assistant message of the home conversation, if any. */
    fun seedNote(title: String, content: String): String = synchronized(this) {
        val note = JSONObject().put("id", newId()).put("title", title).put("content", content).put("updated_at", stamp())
        notes[note.getString("id")] = note
        emit("note.updated", note)
        messages.values.lastOrNull { it.getString("conversation_id") == homeId && it.getString("role") == "assistant" && it.optString("status") != "deleted" }
            ?.let { m -> update(m) { put("work_artifacts", (optJSONArray("work_artifacts") ?: JSONArray()).put(JSONObject().put("id", note.getString("id")).put("title", title))) } }
        note.getString("id")
    }

    /** A memory whose sources are the latest [sources] messages of the home conversation. */
    fun seedMemory(title: String, summary: String, kind: String = "fact", keywords: List<String> = emptyList(), sources: Int = 2): String =
        synchronized(this) {
            val from = messages.values.filter { it.getString("conversation_id") == homeId && it.optString("status") != "deleted" }.takeLast(sources)
            val memory = JSONObject().put("id", newId()).put("kind", kind).put("title", title).put("summary", summary)
                .put("keywords", JSONArray(keywords)).put("quotes", JSONArray(from.map(::quote))).put("salience", 1)
                .put("discarded_count", 0).put("updated_at", stamp()).put("enabled", true).put("recall_policy", "when_relevant")
                .put("detail", "routine").put("status", "completed").put("source", "聊天 · ${from.size} 条原话")
                .put("source_ids", JSONArray(from.map { it.getString("id") }))
            memories[memory.getString("id")] = memory
            memory.getString("id")
        }

    /** Memory segments whose organizing failed; "retry failed" moves them back to pending. */
    fun seedFailedMemories(count: Int): Unit = synchronized(this) { memoryConfig.put("failed", memoryConfig.optInt("failed") + count) }

    fun seedAgentJob(operation: String): String = synchronized(this) {
        val job = JSONObject().put("id", newId()).put("status", "running").put("operation", operation).put("created_at", stamp())
        jobs[job.getString("id")] = job
        emit("agent.job.updated", job)
        job.getString("id")
    }

    /** An assistant message carrying a finished recording (bytes at /music/recordings/{id}); returns the message id. */
    fun seedRecordingMessage(title: String): String = synchronized(this) {
        val id = "rec_" + newId()
        recordings[id] = songSeconds(title)
        addMessage(homeId, "assistant", "录了一段《$title》给你。") {
            put("recording", JSONObject().put("id", id).put("title", title).put("duration_ms", recordings.getValue(id) * 1000).put("status", "ready"))
        }.getString("id")
    }

    /** An assistant message with a cover (status queued → searching → ready as it is polled), then its commit event. */
    fun seedCoverMessage(title: String): String = synchronized(this) {
        val message = addMessage(homeId, "assistant", "唱给你听：《$title》") { put("recording", coverRecording(title)) }
        commitSong(message.getString("id"))
        message.getString("id")
    }

    /** Emits assistant.reply.committed for the recording of [messageId], from [deviceId] (default: the last paired device). */
    fun commitSong(messageId: String, deviceId: String? = null): Unit = synchronized(this) {
        val recording = messages.getValue(messageId).getJSONObject("recording")
        emit("assistant.reply.committed", JSONObject().put("song_id", recording.getString("id"))
            .put("origin_device_id", deviceId ?: lastDeviceId).put("message_id", messageId)
            .put("play_until", System.currentTimeMillis() / 1000.0 + recording.optInt("duration_ms") / 1000.0 + 10))
    }

    fun closeEventSockets(): Unit = synchronized(this) {
        acceptEventSockets = false
        sockets.keys.forEach { it.close(1001, "event socket closed") }
        sockets.clear()
    }

    fun expireAccessTokens(): Unit = synchronized(this) { accessTokens.replaceAll { _, (device, _) -> device to 0L } }

    fun conflictNextRevision(): Unit = synchronized(this) { conflictNext = true }

    // Shared helpers for the other files.

    internal fun emit(type: String, payload: JSONObject) = synchronized(this) {
        val event = JSONObject().put("delivery_seq", ++cursor).put("syncCursor", cursor).put("type", type).put("payload", copy(payload))
        events += event
        val text = event.toString()
        sockets.keys.forEach { it.send(text) }
    }

    /** Now as an ISO-8601 instant with milliseconds, strictly increasing, so the app's string order is time order. */
    internal fun stamp(): String = synchronized(this) { iso(maxOf(System.currentTimeMillis(), lastMs + 1).also { lastMs = it }) }

    /** A one-colour PNG attachment made from [seed]; returns its id. */
    internal fun addPng(seed: String): String = newId().also { attachments[it] = "image/png" to png(seed.hashCode()) }

    internal fun newConversation(title: String): JSONObject {
        val now = stamp()
        val conversation = JSONObject().put("id", newId()).put("title", title).put("created_at", now).put("updated_at", now)
        conversations[conversation.getString("id")] = conversation
        return conversation
    }

    internal class Pending(val message: JSONObject, val device: String) { var future: ScheduledFuture<*>? = null }
    internal class Usage(val atMs: Long, val scope: String, val mode: String, val input: Int, val output: Int)
}

internal class Fail(val status: Int, detail: String) : Exception(detail)

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun iso(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))
internal fun newId(): String = UUID.randomUUID().toString().replace("-", "")
/** A song's length in seconds, from its title: two a character, 3 to 20. */
internal fun songSeconds(title: String): Int = (title.length * 2).coerceIn(3, 20)
internal fun copy(value: JSONObject) = JSONObject(value.toString())
/** The string at [key], or null when absent or JSON null (org.json flavours differ on optString there). */
internal fun str(value: JSONObject, key: String): String? = if (value.isNull(key)) null else value.optString(key)
internal fun step(label: String, status: String): JSONObject = JSONObject().put("label", label).put("status", status)
internal fun quote(message: JSONObject): JSONObject = JSONObject().put("role", message.getString("role"))
    .put("at", message.getString("created_at")).put("content", message.optString("content")).put("text", message.optString("content"))
    .put("has_image", (message.optJSONArray("attachment_ids")?.length() ?: 0) > 0)
