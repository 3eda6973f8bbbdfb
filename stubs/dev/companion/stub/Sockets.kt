// Stand-in for the companion server, for tests and the start: its event and voice WebSockets, and the plain audio and image bytes it serves (a tone, no real voice or music).
package dev.companion.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.ByteString.Companion.decodeHex
import org.json.JSONObject

/** Event socket: after {"type":"subscribe","lastSyncCursor":N} (or {"after":N}) it sends every event after N, then live ones. */
internal class EventSocket(private val server: StandInServer, private val device: String) : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (message.optString("type") != "subscribe" && !message.has("after")) return
        val after = if (message.has("lastSyncCursor")) message.optLong("lastSyncCursor") else message.optLong("after")
        synchronized(server) {
            server.events.filter { it.getLong("delivery_seq") > after }.forEach { webSocket.send(it.toString()) }
            server.sockets[webSocket] = device
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        drop(webSocket)
        webSocket.close(code, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    private fun drop(webSocket: WebSocket) { synchronized(server) { server.sockets.remove(webSocket) } }
}

/**
 * Voice socket: "ready" on open, "pong" to a ping, and for {"type":"play","message_id"} a stream: "start", binary frames of
 * the 16-byte stream id + PCM s16le mono 24 kHz (60 ms per character of the message), then "end". "stop" ends it and answers
 * "stopped". The codec is always "pcm" (there is no Opus encoder here); the app plays whatever "start" names.
 */
internal class VoiceSocket(private val server: StandInServer) : WebSocketListener() {
    @Volatile private var stream: String? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(JSONObject().put("type", "ready").toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (message.optString("type")) {
            "ping" -> webSocket.send(JSONObject().put("type", "pong").put("server_ms", System.currentTimeMillis()).put("sent", message.optLong("sent")).toString())
            "play" -> play(webSocket, message.optString("message_id"))
            "stop" -> {
                stream = null
                webSocket.send(JSONObject().put("type", "stopped").toString())
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        stream = null
        webSocket.close(code, null)
    }

    private fun play(webSocket: WebSocket, messageId: String) {
        val text = synchronized(server) {
            server.messages[messageId]?.takeIf { server.voice.optBoolean("enabled", true) && it.optString("status") != "deleted" }?.optString("content")
        }
        if (text == null) {
            webSocket.send(JSONObject().put("type", "error").put("detail", "这条消息无法朗读").toString())
            return
        }
        stream?.let { webSocket.send(JSONObject().put("type", "stop").put("id", it).toString()) }
        val id = newId()
        stream = id
        webSocket.send(JSONObject().put("type", "start").put("id", id).put("message_id", messageId)
            .put("ready_ms", System.currentTimeMillis()).put("codec", "pcm").put("buffer_ms", 600).toString())
        thread(isDaemon = true, name = "stand-in-voice") {
            val pcm = tone(text.length * 60)
            val head = id.decodeHex()
            var at = 0
            while (at < pcm.size && stream == id) {
                val end = minOf(at + 4_800, pcm.size)
                webSocket.send(Buffer().write(head).write(pcm, at, end - at).readByteString())
                at = end
            }
            if (stream == id) {
                stream = null
                webSocket.send(JSONObject().put("type", "end").put("id", id).toString())
            }
        }
    }
}

/** A quiet sine tone, PCM s16le mono. */
internal fun tone(ms: Int, hz: Double = 220.0, rate: Int = 24_000): ByteArray {
    val samples = rate.toLong() * ms / 1000
    val out = ByteBuffer.allocate((samples * 2).toInt()).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until samples) out.putShort((sin(2 * PI * hz * i / rate) * 3_000).toInt().toShort())
    return out.array()
}

/** A WAV file holding [seconds] of tone. */
internal fun wav(seconds: Int): ByteArray {
    val pcm = tone(seconds * 1000, 330.0)
    return ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(24_000).putInt(48_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).put(pcm).array()
}

/** A 32×32 PNG in one colour taken from [seed]. */
internal fun png(seed: Int): ByteArray {
    val pixels = ByteArrayOutputStream()
    DeflaterOutputStream(pixels).use { zip ->
        repeat(32) { zip.write(0); repeat(32) { zip.write(seed shr 16); zip.write(seed shr 8); zip.write(seed) } }
    }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray() + body
        data.writeInt(body.size)
        data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", ByteBuffer.allocate(13).putInt(32).putInt(32).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", pixels.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
