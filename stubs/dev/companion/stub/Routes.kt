// Stand-in for the companion server, for tests and the start: its HTTP routes under /api/v1, each answered from the in-memory state.
package dev.companion.stub

import java.time.Instant
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private val ACTIVITIES = mapOf("phone" to "看手机", "leisure" to "休闲", "reading" to "阅读", "exercise" to "运动", "work" to "工作", "sleep" to "睡眠")

/** One request: its path after /api/v1, the captured "*" segments of the matched route, its JSON body and caller. */
internal class Call(val request: RecordedRequest) {
    val url = request.requestUrl!!
    private val segments = url.pathSegments.let { if (it.take(2) == listOf("api", "v1")) it.drop(2) else emptyList() }
    var args = emptyList<String>()
    var device = ""
    val bytes: ByteArray by lazy { request.body.readByteArray() }
    val body: JSONObject by lazy { bytes.decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
    fun query(name: String) = url.queryParameter(name)

    fun on(method: String, pattern: String): Boolean {
        val parts = pattern.split('/')
        if (method != request.method || parts.size != segments.size) return false
        if (parts.indices.any { parts[it] != "*" && parts[it] != segments[it] }) return false
        args = parts.indices.filter { parts[it] == "*" }.map { segments[it] }
        return true
    }
}

internal fun StandInServer.handle(request: RecordedRequest): MockResponse = try {
    synchronized(this) {
        when (val result = route(Call(request))) {
            is MockResponse -> result
            is Pair<*, *> -> MockResponse().setHeader("Content-Type", result.first as String).setBody(Buffer().write(result.second as ByteArray))
            else -> json(200, result)
        }
    }
} catch (failure: Fail) {
    json(failure.status, JSONObject().put("detail", failure.message))
} catch (error: Exception) {
    json(500, JSONObject().put("detail", error.toString()))
}

private fun json(status: Int, body: Any) =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

private fun <T> find(map: Map<String, T>, id: String): T = map[id] ?: throw Fail(404, "不存在：$id")

private fun StandInServer.tokens(device: String): JSONObject {
    val access = newId() + newId()
    val refresh = newId() + newId()
    accessTokens[access] = device to System.currentTimeMillis() + accessTtlSeconds * 1000
    refreshTokens[refresh] = device
    return JSONObject().put("access_token", access).put("refresh_token", refresh).put("device_id", device)
        .put("expires_in", accessTtlSeconds).put("is_admin", devices.getValue(device).optBoolean("is_admin"))
}

private fun StandInServer.authorize(call: Call) {
    val token = call.request.getHeader("Authorization")?.removePrefix("Bearer ")
    val (device, expiresAt) = accessTokens[token] ?: throw Fail(401, "登录凭据无效，请重新配对")
    if (expiresAt < System.currentTimeMillis()) throw Fail(401, "登录凭据已过期")
    if (devices[device]?.optBoolean("revoked") != false) throw Fail(401, "设备已撤销")
    call.device = device
}

private fun StandInServer.route(call: Call): Any = with(call) {
    when {
        on("POST", "pair") -> {
            if (body.optString("code") != pairingCode) throw Fail(401, "配对码无效或已过期")
            val device = JSONObject().put("id", newId()).put("name", body.optString("device_name").ifBlank { "Android" })
                .put("platform", "android").put("created_at", stamp()).put("revoked", false).put("is_admin", devices.isEmpty())
            devices[device.getString("id")] = device
            lastDeviceId = device.getString("id")
            return tokens(lastDeviceId)
        }
        on("POST", "auth/refresh") -> {
            val device = refreshTokens.remove(body.optString("refresh_token")) ?: throw Fail(401, "登录凭据无效，请重新配对")
            if (devices[device]?.optBoolean("revoked") != false) throw Fail(401, "设备已撤销")
            return tokens(device)
        }
    }
    authorize(call)
    when {
        on("GET", "events") ->
            if (acceptEventSockets) MockResponse().withWebSocketUpgrade(EventSocket(this@route, device)) else throw Fail(503, "事件通道暂停")
        on("GET", "voice/live") -> MockResponse().withWebSocketUpgrade(VoiceSocket(this@route))
        on("GET", "companion/state") -> companionState()
        on("GET", "snapshot") -> snapshot()
        on("GET", "sync") -> sync(query("after")?.toLongOrNull() ?: 0L)
        on("GET", "home") -> homePage(null)
        on("GET", "home/messages") -> homePage(query("before")?.toLongOrNull() ?: throw Fail(422, "before 无效"))
        on("POST", "conversations") -> newConversation(body.optString("title").ifBlank { "新话题" }).also { emit("conversation.updated", it) }
        on("PATCH", "conversations/*") -> find(conversations, args[0]).also {
            it.put("title", body.optString("title").trim().ifEmpty { throw Fail(422, "标题不能为空") })
            touch(args[0])
        }
        on("DELETE", "conversations/*") -> deleteConversation(args[0])
        on("GET", "conversations/*/messages") -> find(conversations, args[0]).let {
            val (page, more) = page(args[0], query("before")?.toLongOrNull())
            JSONObject().put("messages", JSONArray(page)).put("has_more", more)
        }
        on("POST", "conversations/*/messages") -> postMessage(find(conversations, args[0]).getString("id"), body, device)
        on("POST", "conversations/*/respond-now") -> respondNow(find(conversations, args[0]).getString("id"))
        on("POST", "messages/*/cancel") -> cancelReply(args[0])
        on("POST", "messages/*/retry") -> retryReply(args[0], device)
        on("GET", "messages/*/revision") -> revisionPreview(args[0], query("action").orEmpty())
        on("POST", "messages/*/revision") -> revisionApply(args[0], body, query("changes") == "true", device)
        on("GET", "search") -> search(query("q").orEmpty())
        on("POST", "attachments") -> {
            if (bytes.isEmpty()) throw Fail(422, "图片为空")
            val id = query("client_id")?.let { attachmentByClient[it] } ?: newId()
            attachments[id] = (request.getHeader("Content-Type") ?: "application/octet-stream") to bytes
            query("client_id")?.let { attachmentByClient[it] = id }
            JSONObject().put("id", id)
        }
        on("GET", "attachments/*") -> find(attachments, args[0])
        on("GET", "observations") -> {
            val before = query("before")?.let { value ->
                value.toDoubleOrNull()?.let { Instant.ofEpochMilli(Math.round(it * 1000)) } ?: Instant.parse(value)
            }
            val all = observations.values.reversed().filter { before == null || Instant.parse(it.getString("created_at")) < before }
            val page = all.take(query("limit")?.toIntOrNull() ?: 30)
            JSONObject().put("observations", JSONArray(page)).put("next_before", if (all.size > page.size) page.last().getString("created_at") else JSONObject.NULL)
        }
        on("GET", "observations/*") -> find(observations, args[0])
        on("POST", "vision/look-now") -> {
            val look = JSONObject().put("request_id", body.optString("request_id").ifBlank { newId() }).put("status", "pending")
                .put("expires_at", iso(System.currentTimeMillis() + 60_000))
            lookRequests[look.getString("request_id")] = look
            emit("vision.look.requested", look)
            executor.schedule({
                synchronized(this@route) {
                    val seen = activity.getJSONObject("attention").optString("goal").ifBlank { activity.optString("title") }.ifBlank { "此刻" }
                    val observation = addObservation("看了一眼：$seen")
                    emit("vision.look.updated", look.put("status", "completed").put("observation_id", observation.getString("id")))
                }
            }, 100, TimeUnit.MILLISECONDS)
            json(200, copy(look)).setBodyDelay(lookAnswerDelayMs, TimeUnit.MILLISECONDS)
        }
        on("PUT", "vision/attention") -> {
            val focus = body.optString("focus").trim()
            activity.getJSONObject("attention").put("goal", body.optString("goal").trim()).put("title", body.optString("goal").trim())
                .put("focus", focus).put("wait_for", if (focus.isNotEmpty()) "change" else "reply")
            emit("activity.updated", activity)
            activity
        }
        on("PUT", "activity") -> {
            val title = body.optString("title").trim()
            if (title != activity.optString("title")) activity.put("id", newId())
            activity.put("title", title).put("summary", body.optString("summary").trim()).put("updated_at", stamp())
            emit("activity.updated", activity)
            activity
        }
        on("PUT", "companion/activity") -> {
            val value = body.optString("activity").let { if (it == "automatic") "phone" else it }
            val label = ACTIVITIES[value] ?: throw Fail(422, "未知的活动")
            val minutes = body.optInt("duration_minutes", 120)
            state.put("activity", value).put("display", label).put("until", iso(System.currentTimeMillis() + minutes * 60_000L))
            if (body.optString("activity") == "automatic") state.remove("until")
            emit("companion.state", state)
            companionState()
        }
        on("GET", "settings/provider") -> provider
        on("PUT", "settings/provider") -> {
            val baseUrl = body.optString("base_url").trim().removeSuffix("/")
            val key = str(body, "api_key")
            val keptKey = provider.optBoolean("configured") && baseUrl == provider.optString("base_url")
            provider.put("base_url", baseUrl).put("model", body.optString("model").trim()).put("vision", body.optBoolean("vision"))
                .put("thinking", body.optBoolean("thinking")).put("allow_local_backend", body.optBoolean("allow_local_backend"))
                .put("configured", baseUrl.isNotEmpty() && body.optString("model").isNotBlank() && (key != null || keptKey || body.optBoolean("allow_local_backend")))
        }
        on("POST", "settings/provider/models") -> {
            val host = body.optString("base_url").toHttpUrlOrNull()?.host ?: throw Fail(422, "服务地址无效")
            val keyKnown = str(body, "api_key") != null || body.optBoolean("allow_local_backend") ||
                provider.optBoolean("configured") && provider.optString("base_url") == body.optString("base_url").removeSuffix("/")
            if (!keyKnown) throw Fail(401, "需要这个服务的密钥")
            val name = host.split('.').let { if (it.size > 1) it[it.size - 2] else it[0] }
            JSONObject().put("models", JSONArray().put(JSONObject().put("id", "$name-chat").put("name", "$host · chat").put("vision", false))
                .put(JSONObject().put("id", "$name-vision").put("name", "$host · vision").put("vision", true)))
        }
        on("GET", "settings/identity") -> identity
        on("PUT", "settings/identity") -> {
            val name = body.optString("display_name").trim().ifEmpty { throw Fail(422, "名字不能为空") }
            identity.put("display_name", name).put("persona", body.optString("persona")).put("system_instructions", body.optString("system_instructions"))
            emit("companion.state", state.put("name", name))
            identity
        }
        on("GET", "settings/life") -> life
        on("PUT", "settings/life") -> life.also { config -> body.keys().forEach { if (config.has(it)) config.put(it, body.get(it)) } }
        on("GET", "settings/voice") -> voice
        on("PUT", "settings/voice") -> voice.put("enabled", body.optBoolean("enabled", true))
        on("GET", "settings/memory") -> memoryConfig
        on("PUT", "settings/memory") -> memoryConfig.put("automatic", body.optBoolean("automatic", true))
        on("GET", "memories") -> JSONObject().put("entries", JSONArray(memories.values.toList()))
        on("POST", "memories/retry-failed") -> memoryConfig.put("pending", memoryConfig.optInt("pending") + memoryConfig.optInt("failed")).put("failed", 0)
        on("PUT", "memories/*") -> find(memories, args[0]).also { memory ->
            body.keys().forEach { if (it != "id" && memory.has(it)) memory.put(it, body.get(it)) }
            memory.put("updated_at", stamp())
        }
        on("DELETE", "memories/*") -> memories.remove(args[0])?.let { JSONObject().put("id", args[0]).put("deleted", true) } ?: throw Fail(404, "回忆不存在")
        on("GET", "memories/*/sources") -> JSONObject().put("messages", JSONArray(find(memories, args[0]).getJSONArray("source_ids")
            .let { ids -> (0 until ids.length()).mapNotNull { messages[ids.getString(it)] }.filter { it.has("content") }.map(::quote) }))
        on("POST", "memories/*/merge") -> find(memories, args[0]).also { memory ->
            // Keeps this one and folds in the others of its kind that share its title or a keyword.
            val words = memory.getJSONArray("keywords").let { k -> (0 until k.length()).map(k::getString).toSet() }
            memories.values.filter { other ->
                other !== memory && other.optString("kind") == memory.optString("kind") && (other.optString("title") == memory.optString("title") ||
                    other.getJSONArray("keywords").let { k -> (0 until k.length()).any { k.getString(it) in words } })
            }.forEach { other ->
                memories.remove(other.getString("id"))
                other.getJSONArray("source_ids").let { ids -> for (i in 0 until ids.length()) memory.getJSONArray("source_ids").put(ids.get(i)) }
            }
            memory.put("salience", memory.getInt("salience") + 1).put("updated_at", stamp())
        }
        on("POST", "memories/*/discard") -> (memories.remove(args[0]) ?: throw Fail(404, "回忆不存在"))
            .let { it.put("discarded_count", it.optInt("discarded_count") + 1) }.put("enabled", false).put("updated_at", stamp())
        on("GET", "devices") -> JSONArray(devices.values.map { copy(it).put("current", it.getString("id") == device) })
        on("POST", "devices/*/revoke") -> find(devices, args[0]).also { revoked ->
            revoked.put("revoked", true)
            accessTokens.values.removeAll { it.first == args[0] }
            refreshTokens.values.removeAll { it == args[0] }
            emit("device.revoked", JSONObject().put("device_id", args[0]))
            sockets.filterValues { it == args[0] }.keys.forEach { sockets.remove(it); it.close(1008, "device revoked") }
        }
        on("PUT", "devices/push-token") -> {
            lastPushToken = body.optString("token").ifEmpty { throw Fail(422, "推送凭据为空") }
            JSONObject().put("ok", true)
        }
        on("GET", "contacts") -> JSONArray(contacts.values.toList())
        on("POST", "contacts") -> contacts.values.firstOrNull { it.optString("client_task_id") == body.optString("client_task_id") } ?: run {
            val topic = body.optString("topic").trim().ifEmpty { throw Fail(422, "话题不能为空") }
            val contact = JSONObject().put("id", newId()).put("client_task_id", body.optString("client_task_id"))
                .put("conversation_id", find(conversations, body.optString("conversation_id")).getString("id")).put("topic", topic)
                .put("due_at", iso(System.currentTimeMillis() + body.optLong("delay_minutes") * 60_000)).put("status", "pending")
            contacts[contact.getString("id")] = contact
            contact
        }
        on("DELETE", "contacts/*") -> (contacts.remove(args[0]) ?: throw Fail(404, "联系计划不存在")).put("status", "cancelled")
        on("GET", "notes/*") -> find(notes, args[0])
        on("POST", "work-tasks/*/action") -> find(tasks, args[0]).also { task ->
            when (body.optString("action")) {
                "stop" -> if (task.optString("status") in setOf("queued", "running", "verifying")) {
                    changeTask(task) { put("status", "stopped").put("can_continue", true).put("checkpoint", "已按要求停止") }
                } else throw Fail(409, "任务已结束")
                "continue" -> if (!task.optBoolean("can_continue")) throw Fail(409, "任务不能继续")
                else if (task.optBoolean("requires_review") && !body.optBoolean("reviewed_unknown")) throw Fail(409, "请先核对执行记录")
                else changeTask(task) { put("status", "running").put("can_continue", false).put("requires_review", false).put("checkpoint", "继续检查剩余工作") }
                else -> throw Fail(422, "未知的操作")
            }
        }
        on("POST", "work-tasks/*/files/*") -> {
            val file = find(taskFiles, "${args[0]}/${args[1]}")
            val label = find(tasks, args[0]).getJSONArray("files").let { f -> (0 until f.length()).map(f::getJSONObject) }
                .first { it.getString("id") == args[1] }.getString("label")
            val text = file.optString("content")
            when (body.optString("action")) {
                "preview" -> if (file.getString("kind") == "image") JSONObject().put("kind", "image").put("attachment_id", file.getString("attachment_id"))
                else JSONObject().put("kind", "text").put("data_url", "data:text/markdown;base64," + Base64.getEncoder().encodeToString(text.toByteArray()))
                "diff" -> JSONObject().put("kind", "text").put("summary", text.lines().filter { it.isNotBlank() }.joinToString("\n") { "+ $it" })
                "open" -> JSONObject().put("kind", file.getString("kind")).put("summary", "已请求在电脑打开 $label")
                "locate" -> JSONObject().put("kind", file.getString("kind")).put("summary", "已请求在电脑中定位 $label")
                else -> throw Fail(422, "未知的操作")
            }
        }
        on("POST", "agent-jobs/*/cancel") -> find(jobs, args[0]).also { job ->
            if (job.optString("status") !in setOf("pending", "running")) throw Fail(409, "这项工作已结束")
            emit("agent.job.updated", job.put("status", "cancelled"))
        }
        on("GET", "usage") -> {
            val since = System.currentTimeMillis() - (query("days")?.toLongOrNull() ?: 30) * 86_400_000
            JSONObject().put("groups", JSONArray(usage.filter { it.atMs >= since }.groupBy { it.scope to it.mode }.map { (key, calls) ->
                JSONObject().put("scope", key.first).put("mode", key.second).put("calls", calls.size).put("input_tokens", calls.sumOf { it.input })
                    .put("output_tokens", calls.sumOf { it.output }).put("cached_tokens", 0).put("unknown_calls", 0)
            }))
        }
        on("GET", "music/covers/*") -> find(covers, args[0]).let { cover ->
            val shown = copy(cover)
            cover.put("status", when (cover.getString("status")) { "queued" -> "searching"; else -> "ready" })
            shown
        }
        on("POST", "music/covers/*/retry") -> find(covers, args[0]).put("status", "queued")
        on("GET", "music/covers/*/stream") -> find(covers, args[0]).let { cover ->
            if (cover.getString("status") != "ready") throw Fail(409, "翻唱还没准备好")
            "audio/wav" to wav(songSeconds(cover.getString("title")))
        }
        on("GET", "music/recordings/*") -> "audio/wav" to wav(find(recordings, args[0]))
        else -> throw Fail(404, "没有这个接口：${request.method} ${url.encodedPath}")
    }
}

internal fun StandInServer.addObservation(text: String): JSONObject {
    val now = stamp()
    val observation = JSONObject().put("id", newId()).put("summary", text).put("observation", text).put("created_at", now)
        .put("observed_from", now).put("activity_id", activity.optString("id"))
    observations[observation.getString("id")] = observation
    emit("observation.created", observation)
    return observation
}
