package dev.companion.mobile

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Response

// Sirve el audio remoto por loopback solo a quien pida la ruta aleatoria del nonce.
class PrivateMusicRelay(scope: CoroutineScope, private val remote: suspend () -> Response) : Closeable {
    /**
     * Bound to loopback on an ephemeral port with a backlog of 2, so only local clients can
     * connect.
     */
    private val server = ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))
    private val nonce = UUID.randomUUID().toString()
    @Volatile private var peer: Socket? = null
    @Volatile private var response: Response? = null
    val url = "http://127.0.0.1:${server.localPort}/$nonce"
    private val job = scope.launch(Dispatchers.IO) {
        while (isActive && !server.isClosed) {
            try {
                // The socket is kept in peer so close() can break a blocked read or write.
                server.accept().also { peer = it }.use { socket ->
                    socket.soTimeout = 7000
                    val input = socket.getInputStream().buffered()
                    val requestLine = buildString {
                        // The header is capped at 8192 characters. A client that closes early gets
                        // no reply.
                        while (length < 8192) {
                            val byte = input.read()
                            if (byte < 0) return@use
                            append(byte.toChar())
                            if (endsWith("\r\n\r\n")) break
                        }
                    }.substringBefore("\r\n")
                    val output = socket.getOutputStream()
                    // Only the exact request line with the nonce path gets audio. Anything else
                    // gets an empty 404.
                    if (requestLine !in listOf("GET /$nonce HTTP/1.1", "GET /$nonce HTTP/1.0")) {
                        output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
                        return@use
                    }
                    // The response is kept so close() can abort the upstream copy.
                    remote().also { response = it }.use { upstream ->
                        if (!server.isClosed) {
                            output.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n".toByteArray())
                            upstream.body?.byteStream()?.copyTo(output)
                            output.flush()
                        }
                    }
                }
                response = null
                peer = null
            } catch (e: IOException) {
                // Un fallo termina solo esta petición; al cerrar el servidor el bucle termina.
            }
        }
    }
    /**
     * Cancelling alone does not interrupt a blocking accept or copy. Closing the server, peer and
     * response makes the pass fail with IOException, and the closed server ends the loop.
     */
    override fun close() {
        job.cancel()
        runCatching { server.close() }
        runCatching { peer?.close() }
        runCatching { response?.close() }
    }
}
