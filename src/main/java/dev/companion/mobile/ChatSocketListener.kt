/*
 * Bridges an OkHttp WebSocket into a string channel. Once the socket opens, and only while the
 * transport job is active, it sets the connection status and sends the cursor. A normal close or a
 * failure closes the channel.
 */
package dev.companion.mobile

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

private class ChatSocketListener(
  private val transportJob: Job,
  private val repository: ChatRepository,
  private val cursor: Long,
  private val messages: Channel<String>,
) : WebSocketListener() {
  override fun onOpen(webSocket: WebSocket, response: Response) {
    transportJob.takeIf { it.isActive }?.let {
      repository.connection.value = "已连接"
      webSocket.send(JSONObject().put("after", cursor).toString())
    } ?: webSocket.cancel()
  }

  override fun onMessage(webSocket: WebSocket, text: String) {
    // If the channel rejects a message, the socket is cancelled and the channel is closed.
    if (messages.trySend(text).isFailure) {
      webSocket.cancel()
      messages.close()
    }
  }

  override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
    messages.close()
  }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
    messages.close(t)
  }
}
