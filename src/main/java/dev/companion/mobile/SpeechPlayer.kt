/*
 * Plays server-generated speech for chat messages over one live WebSocket, kept open only while
 * the app is foreground and paired and voice is configured and enabled. sync opens the socket on a
 * coroutine; disconnect and lost tear it down and bump a generation counter, so callbacks from
 * older sockets or launches return early. Text frames drive each stream: ready sends any queued
 * play request, start takes audio focus and builds a VoiceOutput, binary frames tagged with the
 * stream id feed it, and end or stop finish it. Mutable fields are guarded by the instance
 * monitor, and state publishes the current phase.
 */
package dev.companion.mobile

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class SpeechPlayer(private val repository: ChatRepository) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val manager = repository.context.getSystemService(AudioManager::class.java)!!
    /**
     * Negative focus changes are losses, and any of them stops playback.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setOnAudioFocusChangeListener { if (it < 0) stop() }
        .build()
    val state = MutableStateFlow(SpeechPlayback())
    val connected = MutableStateFlow(false)
    /**
     * Milliseconds from the server's ready_ms to the first audible output, in server time; stays
     * -1 until a stream has been heard.
     */
    @Volatile
    var lastAudibleMs = -1L
        private set
    private var socket: WebSocket? = null
    /**
     * Each connect coroutine and socket listener captures this value and ignores its events once
     * it differs.
     */
    private var generation = 0
    private var connecting: Job? = null
    /**
     * Message id to request once the socket reports ready.
     */
    private var pending: String? = null
    /**
     * Set after a stop message was queued; start and binary frames are ignored until the server
     * answers stopped.
     */
    private var silenced = false
    /**
     * Hex id of the current stream, empty when none; binary frames must match it.
     */
    private var stream = ""
    private var output: VoiceOutput? = null
    private var clockOffset = 0L
    /**
     * Cleared after an Opus stream breaks off, so later connections request plain audio.
     */
    private var useOpus = OpusVoice.supported

    /**
     * The enabled flag defaults to true when absent, but configured must be present and true.
     */
    private fun enabled() = repository.foreground && repository.settings.paired &&
        repository.voiceSettings.value.optBoolean("enabled", true) &&
        repository.voiceSettings.value.optBoolean("configured")

    @Synchronized
    fun sync() {
        if (!enabled()) return disconnect()
        // Already open or connecting, so repeated calls do nothing.
        if (socket != null || connecting?.isActive == true) return
        val epoch = ++generation
        connecting = scope.launch {
            try {
                // The refresh runs outside the lock; the generation check afterwards drops the
                // result if disconnect or another sync ran meanwhile.
                repository.api.refreshIfNeeded()
                synchronized(this@SpeechPlayer) {
                    if (generation != epoch || !enabled()) return@launch
                    socket = repository.api.http.newWebSocket(repository.api.websocketRequest(
                        "/api/v1/voice/live" + if (useOpus) "?codec=opus" else ""), listener(epoch))
                }
            } catch (e: Exception) {
                // A failed refresh or socket creation takes the same retry path as a dropped
                // socket.
                lost(epoch)
            }
        }
    }

    @Synchronized
    fun disconnect() {
        // Invalidates the connect coroutine and the current listener before cancelling them.
        generation++
        connecting?.cancel()
        connecting = null
        socket?.cancel()
        socket = null
        connected.value = false
        pending = null
        silenced = false
        clear()
    }

    @Synchronized
    private fun lost(epoch: Int) {
        // Only the first loss for a generation counts, so onClosed and onFailure from one socket,
        // or callbacks after disconnect, do nothing.
        if (epoch != generation) return
        generation++
        socket = null
        connecting = null
        connected.value = false
        silenced = false
        // A failure already shown stays: stream, output and focus were let go when it was set.
        if (state.value.phase != "failed") clear()
        // Retries after 1.8 s; sync rechecks enabled and disconnects if that changed.
        if (enabled()) scope.launch { delay(1800); sync() }
    }

    private fun listener(epoch: Int) = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@SpeechPlayer) {
                if (epoch != generation) return
                // Malformed JSON is dropped.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                val id = msg.optString("id")
                when (msg.optString("type")) {
                    "ready" -> {
                        connected.value = true
                        // The ping carries the local send time, which pong echoes back for the
                        // clock offset.
                        webSocket.send(JSONObject().put("type", "ping").put("sent", System.currentTimeMillis()).toString())
                        pending?.let { sendPlay(it) }
                        pending = null
                    }
                    // Server clock minus the midpoint of the ping round trip
                    "pong" -> clockOffset = msg.optLong("server_ms") -
                        (msg.optLong("sent") + System.currentTimeMillis()) / 2
                    "stopped" -> silenced = false
                    "stop" -> if (stream == id) clear()
                    "error" -> if (id.isBlank() || id == stream) {
                        // The message id is kept across clear so the failure shows on the message
                        // that was playing.
                        val ended = state.value.messageId
                        clear()
                        state.value = SpeechPlayback(ended, "failed", error =
                            msg.optString("detail", "语音暂不可用"))
                    }
                    "start" -> if (!silenced && enabled()) {
                        clear()
                        // stream is already empty here, so stop sends a stop message without an
                        // id.
                        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return stop()
                        val started = msg.optString("message_id")
                        val readyMs = msg.optLong("ready_ms")
                        stream = id
                        state.value = SpeechPlayback(started, "loading")
                        val opus = msg.optString("codec") == "opus"
                        output = VoiceOutput(scope, opus, msg.optInt("buffer_ms", 600),
                            { audibleAtMs ->
                                synchronized(this@SpeechPlayer) { if (stream == id) {
                                    // Converts local time to server time: audible at 10,000 ms
                                    // with offset 500 and ready_ms 10,100 gives 400 ms.
                                    lastAudibleMs = audibleAtMs + clockOffset - readyMs
                                    Log.i("AquaVoice", "first_voice_ms=$lastAudibleMs")
                                    webSocket.send(JSONObject().put("type", "timing")
                                        .put("first_voice_ms", lastAudibleMs).toString())
                                    state.value = SpeechPlayback(started, "playing")
                                } }
                            },
                            { stalls, played -> if (played > 0) {
                                Log.i("AquaVoice", "codec=${if (opus) "opus" else "pcm"} stalls=$stalls played_ms=$played")
                                webSocket.send(JSONObject().put("type", "playback_stats")
                                    .put("stalls", stalls).put("played_ms", played).toString())
                            } },
                            { completed -> synchronized(this@SpeechPlayer) { if (stream == id) {
                                output = null
                                stream = ""
                                manager.abandonAudioFocusRequest(focus)
                                state.value = if (completed) SpeechPlayback() else
                                    SpeechPlayback(started, "failed", error = "声音输出中断")
                                // Reconnect without Opus after an Opus stream broke off
                                if (!completed && opus && useOpus) {
                                    useOpus = false
                                    // The close leads to onClosed and lost; lost keeps the failed
                                    // state and schedules a reconnect without the codec parameter.
                                    webSocket.close(1000, "Audio format fallback")
                                }
                            } } })
                    }
                    "end" -> if (stream == id) output?.end()
                }
            }
        }

        // Binary frames carry the 16-byte stream id before the audio payload
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Only the lookup is locked and the write runs outside the monitor. Frames of 16 bytes
            // or fewer, frames arriving while silenced and frames whose 16-byte prefix in hex
            // differs from stream are dropped.
            val player = synchronized(this@SpeechPlayer) {
                if (epoch != generation || bytes.size <= 16 || silenced ||
                    bytes.substring(0, 16).hex() != stream) return
                output
            }
            player?.write(bytes.substring(16).toByteArray())
        }

        // Echoing the close lets the socket reach onClosed.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(epoch)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(epoch)
    }

    /**
     * Callers hold the monitor; releases focus and resets to idle even when nothing was playing.
     */
    private fun clear() {
        stream = ""; output?.stop(); output = null
        manager.abandonAudioFocusRequest(focus)
        state.value = SpeechPlayback()
    }

    @Synchronized
    fun stop(forInput: Boolean = false) {
        // Read before clear empties it.
        val id = stream
        clear()
        pending = null
        // For input with nothing playing, only the local reset happens and no stop message is
        // sent.
        if (forInput && id.isEmpty()) return
        val msg = JSONObject().put("type", "stop")
        if (id.isNotEmpty()) msg.put("id", id)
        // silenced is set only when send queued the message; with no socket it becomes false.
        silenced = socket?.send(msg.toString()) == true
    }

    private fun sendPlay(id: String) {
        socket?.send(JSONObject().put("type", "play").put("message_id", id).toString())
    }

    @Synchronized
    fun toggle(message: MessageItem) {
        repository.music.stop()
        // Tapping the message that is loading or playing stops it; any other tap switches to it.
        val active = state.value.messageId == message.id &&
            state.value.phase in listOf("playing", "loading")
        if (active) return stop()
        clear()
        state.value = SpeechPlayback(message.id, "loading")
        // While disconnected the request waits in pending until ready.
        if (connected.value) sendPlay(message.id)
        else { pending = message.id; sync() }
    }
}
