package dev.companion.mobile

import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The paired server's REST and WebSocket API. Every call but pairing and refresh carries the
 * device's bearer token; every answer outside 2xx throws ApiFailure with the server's message.
 */
class ApiClient(private val settings: SecureSettings) {
    val http = OkHttpClient()
    private val refreshing = Mutex()

    suspend fun pair(server: String, code: String, deviceName: String): JSONObject {
        val body = JSONObject().put("code", code).put("device_name", deviceName)
        return JSONObject(text(Request.Builder().url("$server/api/v1/pair").post(jsonBody(body)).build()))
    }

    /**
     * Refreshes the tokens once less than a minute of the access token is left. The lock keeps
     * two callers from spending the same refresh token.
     */
    suspend fun refreshIfNeeded() = refreshing.withLock {
        if (settings.expiresAt - System.currentTimeMillis() >= 60_000) return@withLock
        val body = JSONObject().put("refresh_token", settings.refreshToken)
        val request = Request.Builder().url("${settings.server}/api/v1/auth/refresh").post(jsonBody(body)).build()
        settings.saveTokens(JSONObject(text(request)))
    }

    /**
     * A POST, PUT or PATCH without a body sends {}. An empty answer reads as {}.
     */
    suspend fun json(method: String, path: String, body: JSONObject? = null): JSONObject {
        val content = body ?: JSONObject().takeIf { method != "GET" && method != "DELETE" }
        return JSONObject(text(authorized(method, path, content?.let(::jsonBody))).ifBlank { "{}" })
    }

    suspend fun array(method: String, path: String): JSONArray = JSONArray(request(method, path))

    suspend fun request(method: String, path: String): String = text(authorized(method, path))

    suspend fun upload(imageId: String, bytes: ByteArray): JSONObject =
        JSONObject(text(authorized("POST", "/api/v1/attachments?client_id=$imageId", bytes.toRequestBody("image/jpeg".toMediaType()))))

    suspend fun image(id: String): ByteArray = bytes(authorized("GET", "/api/v1/attachments/$id"))

    suspend fun recording(id: String): ByteArray = bytes(authorized("GET", "/api/v1/music/recordings/$id"))

    /** The caller owns the open response and closes it. */
    suspend fun coverStream(id: String): Response =
        withContext(Dispatchers.IO) { send(authorized("GET", "/api/v1/music/covers/$id/stream")) }

    /** The event socket by default: an authorized GET that OkHttp upgrades. */
    fun websocketRequest(path: String = "/api/v1/events"): Request = authorized("GET", path)

    private fun authorized(method: String, path: String, body: RequestBody? = null): Request =
        Request.Builder().url(settings.server + path).method(method, body)
            .header("Authorization", "Bearer ${settings.accessToken}").build()

    private fun jsonBody(json: JSONObject) = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    private suspend fun text(request: Request): String = withContext(Dispatchers.IO) { send(request).use { it.body!!.string() } }

    private suspend fun bytes(request: Request): ByteArray = withContext(Dispatchers.IO) { send(request).use { it.body!!.bytes() } }

    /** The message is the JSON body's "detail", "error" or "message" text, else "HTTP <status>". */
    private fun send(request: Request): Response {
        val response = http.newCall(request).execute()
        if (response.isSuccessful) return response
        val text = response.use { it.body?.string().orEmpty() }
        val json = runCatching { JSONObject(text) }.getOrNull()
        val message = listOf("detail", "error", "message").firstNotNullOfOrNull { json?.opt(it) as? String }
        throw ApiFailure(response.code, message ?: "HTTP ${response.code}")
    }

    companion object {
        /**
         * Only http(s) with a host qualifies; credentials, query and fragment are refused. URI()
         * throws on malformed input, which counts as invalid. Trailing slashes are dropped.
         */
        fun validateServer(server: String): String {
            val normalized = server.trim().trimEnd('/')
            val valid = runCatching {
                val uri = URI(normalized)
                uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null
            }.getOrDefault(false)
            require(valid) { "服务器地址无效，请填写 http:// 或 https:// 开头的地址" }
            return normalized
        }
    }
}
