package dev.companion.mobile

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class ChatRepository(
    val settings: SecureSettings,
    val api: ApiClient,
    val dao: ChatDao,
    private val scope: CoroutineScope,
) {
    private var loop: Job? = null
    private var foregroundInbox: Job? = null
    @Volatile var foreground = false
        private set
    @Volatile private var lastSocketFrame = 0L

    @Synchronized
    fun maintainConnection() {
        if (!settings.paired) return
        if (foreground && foregroundInbox?.isActive != true) {
            foregroundInbox = scope.launch { watchForegroundInbox() }
        }
        if (loop?.isActive == true) return
        loop = scope.launch {
            var backoff = 1_000L
            // Cleared after a full sync or once a catch-up has been started; set again when frames arrive.
            var catchUp = true
            while (isActive && settings.paired && (foreground || settings.keepAlive)) {
                try {
                    lastSocketFrame = 0L
                    connection.value = "正在连接"
                    if (dao.metadata("initialized") == null) {
                        syncOnce()
                        catchUp = false
                    } else {
                        api.refreshIfNeeded()
                    }
                    val channel = Channel<String>(256)
                    // Read after any initial sync, so the subscription starts from the newest
                    // stored cursor.
                    val cursor = dao.metadata("cursor")?.value?.toLongOrNull() ?: 0L
                    val job = coroutineContext.job
                    val socket = api.http.newWebSocket(api.websocketRequest(), ChatSocketListener(job, channel, cursor))
                    try {
                        if (catchUp) {
                            catchUp = false
                            launch { runCatching { syncOnce() } }
                        }
                        var lastFrame = SystemClock.elapsedRealtime()
                        while (isActive && (foreground || settings.keepAlive)) {
                            // A 15-second wait with no frame either gives up after 45 seconds of
                            // silence or reconnects when the token refresh changed the access
                            // token.
                            val result = withTimeoutOrNull(15_000L) { channel.receiveCatching() }
                            if (result == null) {
                                if (SystemClock.elapsedRealtime() - lastFrame > 45_000L) break
                                val previous = settings.accessToken
                                api.refreshIfNeeded()
                                if (previous == settings.accessToken) continue else break
                            }
                            // A closed channel ends this connection.
                            val frame = result.getOrNull() ?: break
                            lastFrame = SystemClock.elapsedRealtime()
                            backoff = 1_000L
                            catchUp = true
                            val events = mutableListOf<JSONObject>()
                            var next: String? = frame
                            // Drains already-buffered frames into one batch of at most 64
                            // non-heartbeat events; heartbeats are consumed but not counted.
                            while (next != null) {
                                val event = JSONObject(next)
                                if (event.optString("type") != "heartbeat") events += event
                                if (events.size == 64) break
                                next = channel.tryReceive().getOrNull()
                            }
                            applyEvents(events)
                            lastSocketFrame = lastFrame
                        }
                    } finally {
                        // Runs on break, failure and cancellation alike, so no socket outlives its
                        // loop pass.
                        socket.cancel()
                        channel.close()
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    connection.value = if (cause is ApiFailure && cause.status == 401) "连接已失效，请重新配对" else "暂时离线 · 自动重连"
                }
                lastSocketFrame = 0L
                delay(backoff)
                // Waits 1, 2, 4 … seconds, capped at 30; any received frame resets it to 1.
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        }
    }

    private class ChatSocketListener(
        private val owner: Job,
        private val frames: Channel<String>,
        private val startCursor: Long,
    ) : WebSocketListener() {
        private var lastApplied = startCursor

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(
                JSONObject()
                    .put("type", "subscribe")
                    .put("channelIds", JSONArray())
                    .put("lastSyncCursor", lastApplied)
                    .toString(),
            )
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return
            val cursor = event.optLong("syncCursor", 0L)
            // A cursor more than one past the last seen means events were skipped: with 10
            // applied, 11 passes and 12 ends the connection. Events without a syncCursor read as 0
            // and never trip this.
            if (cursor > lastApplied + 1) {
                frames.trySend("""{"type":"reset"}""")
                // owner is the loop's own job, so this ends the whole reconnect loop, not just
                // this socket; maintainConnection has to run again to restart it.
                owner.cancel()
                webSocket.close(1000, "cursor gap")
                return
            }
            lastApplied = maxOf(lastApplied, cursor)
            // trySend fails once the 256-frame buffer is full or the channel is closed.
            if (frames.trySend(text).isFailure) {
                owner.cancel()
                webSocket.close(1001, "backpressure")
            }
        }

        override fun onFailure(webSocket: WebSocket, cause: Throwable, response: Response?) {
            frames.close(cause)
            owner.cancel()
        }

        override fun onClosed(webSocket: WebSocket, status: Int, reason: String) {
            frames.close()
            owner.cancel()
        }
    }
}
