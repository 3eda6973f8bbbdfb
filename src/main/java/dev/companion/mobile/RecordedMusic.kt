/*
 * Plays the audio recording attached to a chat message, either by downloading its bytes or, for a
 * cover, by polling the server until the cover is ready and then streaming it through a relay.
 * Progress is published in state as a MusicStatus whose phase is loading, playing or failed, or an
 * empty status when idle. All work runs in one main-thread scope. The generation counter turns
 * every poll, prepare, completion, error and focus callback from an earlier play into a no-op.
 * Every way of stopping, finishing or failing goes through release.
 */
package dev.companion.mobile

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The whole id must match: "cover_" followed by exactly 32 lowercase hex characters.
 */
private val coverPattern = Regex("cover_[a-f0-9]{32}")
fun isCover(id: String): Boolean = coverPattern.matches(id)

class RecordedMusic(private val repository: ChatRepository) {

    val state = MutableStateFlow(MusicStatus())
    /**
     * SupervisorJob keeps one failing download child from cancelling the scope, so later plays can
     * still launch.
     */
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val manager = repository.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    // 每次release都会递增，过期的回调据此失效。
    private var generation = 0
    private var download: Job? = null
    private var player: MediaPlayer? = null
    private var relay: PrivateMusicRelay? = null
    private var focus: AudioFocusRequest? = null

    fun play(message: MessageItem, automatic: Boolean = false) {
        main.launch {
            val recording = message.recording ?: return@launch
            if (!repository.foreground || !repository.settings.paired || message.status != "completed") return@launch
            // A manual tap on the message that is already loading or playing stops it. An
            // automatic call leaves it running.
            if (state.value.messageId == message.id && state.value.phase in setOf("loading", "playing")) {
                if (!automatic) release()
                return@launch
            }
            // Retry is worked out before release, because release resets state to an empty status
            // and would erase the failed phase.
            val retry = !automatic && (recording.status == "failed" || (state.value.messageId == message.id && state.value.phase == "failed"))
            release(); repository.speech.stop()
            // The epoch is read after release has bumped the counter. For example, with generation
            // 3, release makes it 4 and epoch is 4. Any later release makes it 5, so callbacks
            // holding 4 bail out.
            val epoch = generation; state.value = MusicStatus(message.id, "loading")
            download = main.launch {
                try {
                    // Non-cover recordings are downloaded in full before any player exists. Covers
                    // are fetched by polling and then streamed.
                    val cover = isCover(recording.id); val bytes = if (cover) null else repository.api.recording(recording.id)
                    var artist = ""
                    if (cover) {
                        // 只有用户手动播放且上次已失败时，才请求服务端重试。
                        if (retry) repository.api.json("POST", "/api/v1/music/covers/${recording.id}/retry", JSONObject())
                        val stages = mapOf("queued" to "等前一首唱完", "searching" to "正在找原唱", "separating" to "正在分离人声和伴奏", "warming" to "正在准备声线")
                        if (!repository.foreground || generation != epoch) return@launch
                        var coverState = repository.api.json("GET", "/api/v1/music/covers/${recording.id}")
                        // The status is polled once a second. Ready or streaming exits with the
                        // artist, failed ends with the server's error text, and other statuses
                        // show their stage label or a generic one.
                        while (generation == epoch) {
                            val status = coverState.getString("status")
                            if (status == "ready" || status == "streaming") { artist = coverState.optString("artist"); break }
                            if (status == "failed") { fail(epoch, message, coverState.optString("error", "这次翻唱未完成")); return@launch }
                            state.value = MusicStatus(message.id, "loading", stages[status] ?: "正在准备"); delay(1000)
                            if (!repository.foreground || generation != epoch) return@launch
                            coverState = repository.api.json("GET", "/api/v1/music/covers/${recording.id}")
                        }
                    }
                    if (generation != epoch || !repository.foreground) return@launch
                    // The player is stored in its field at once, so a release while it is
                    // preparing still frees it.
                    val created = MediaPlayer().also { player = it }
                    created.setAudioAttributes(attributes)
                    // ready与播放共享同一generation；release会取消下载并释放播放器。
                    if (bytes != null) created.setDataSource(MusicBytes(bytes))
                    else relay = PrivateMusicRelay(main) { repository.api.coverStream(recording.id) }.also { created.setDataSource(it.url) }
                    created.setOnCompletionListener { if (generation == epoch) release() }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    created.setOnErrorListener { _, _, _ -> fail(epoch, message); true }
                    created.setOnPreparedListener {
                        if (generation != epoch || !repository.foreground) return@setOnPreparedListener
                        // Focus is transient. Any negative focus change, whether loss or ducking,
                        // stops playback.
                        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attributes)
                            .setOnAudioFocusChangeListener({ change -> if (change < 0 && generation == epoch) release() }, Handler(Looper.getMainLooper())).build()
                        if (manager.requestAudioFocus(focus!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            val result = runCatching { created.start() }
                            if (result.isSuccess) state.value = MusicStatus(message.id, "playing", artist)
                            result.onFailure { fail(epoch, message) }
                        } else fail(epoch, message)
                    }
                    created.prepareAsync()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) { fail(epoch, message) }
            }
        }
    }

    fun stop() { main.launch { release() } }

    /**
     * A stale epoch is ignored. The failed status is set after release, because release resets
     * state to idle.
     */
    private fun fail(epoch: Int, item: MessageItem, text: String = "播放中断，可重新播放") {
        if (generation != epoch) return
        release(); state.value = MusicStatus(item.id, "failed", text)
    }

    private fun release() {
        // The counter is bumped first, so any callback fired while resources are torn down already
        // sees itself as stale.
        generation += 1; download?.cancel(); download = null
        relay?.close(); relay = null; player?.release(); player = null
        focus?.let(manager::abandonAudioFocusRequest); focus = null; state.value = MusicStatus()
    }
}
