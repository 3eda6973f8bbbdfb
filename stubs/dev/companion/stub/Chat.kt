// Stand-in for the companion server, for tests and the start: its chat — messages, replies made from the user's words, reply plans, revisions, pages and state.
package dev.companion.stub

import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

private val DELETED_KEEPS = setOf("id", "conversation_id", "seq", "role", "client_message_id", "created_at", "updated_at", "status")
private val SONG = Regex("^现场唱《(.+)》$")

internal fun StandInServer.touch(conversationId: String) {
    val conversation = conversations[conversationId] ?: return
    emit("conversation.updated", conversation.put("updated_at", stamp()))
}

internal fun StandInServer.addMessage(conversationId: String, role: String, content: String, extra: JSONObject.() -> Unit = {}): JSONObject {
    if (conversationId !in conversations) throw Fail(404, "对话不存在")
    val now = stamp()
    val message = JSONObject().put("id", newId()).put("conversation_id", conversationId).put("seq", ++messageSeq)
        .put("role", role).put("content", content).put("status", "completed").put("created_at", now).put("updated_at", now)
        .put("mode", "message").put("attachment_ids", JSONArray()).put("observation_ids", JSONArray())
    message.extra()
    messages[message.getString("id")] = message
    emit("message.updated", message)
    touch(conversationId)
    return message
}

internal fun StandInServer.update(message: JSONObject, change: JSONObject.() -> Unit) {
    message.change()
    emit("message.updated", message.put("updated_at", stamp()))
}

internal fun StandInServer.markDeleted(message: JSONObject) {
    dropPending(message.getString("id"))
    message.keys().asSequence().toList().filter { it !in DELETED_KEEPS }.forEach { message.remove(it) }
    update(message) { put("status", "deleted") }
}

internal fun StandInServer.liveMessage(id: String): JSONObject =
    messages[id]?.takeIf { it.optString("status") != "deleted" } ?: throw Fail(404, "消息不存在")

private fun StandInServer.later(message: JSONObject) = messages.values.filter {
    it.getString("conversation_id") == message.getString("conversation_id") && it.getLong("seq") > message.getLong("seq") &&
        it.optString("status") != "deleted"
}

private fun StandInServer.lastSeq(conversationId: String) =
    messages.values.lastOrNull { it.getString("conversation_id") == conversationId }?.getLong("seq") ?: 0L

internal fun StandInServer.postMessage(conversationId: String, body: JSONObject, device: String): JSONObject {
    val clientId = str(body, "client_message_id")
    if (clientId != null) messages.values.firstOrNull { it.optString("client_message_id") == clientId }?.let { return it }
    val mode = body.optString("mode", "message")
    if (mode !in setOf("message", "together")) throw Fail(422, "未知的对话模式")
    val attachmentIds = body.optJSONArray("attachment_ids") ?: JSONArray()
    for (index in 0 until attachmentIds.length()) if (attachmentIds.getString(index) !in attachments) throw Fail(422, "图片尚未上传")
    val task = str(body, "work_task_id")?.let { tasks[it] ?: throw Fail(404, "任务不存在") }
    if (body.optString("content").isBlank() && attachmentIds.length() == 0) throw Fail(422, "消息不能为空")
    val message = addMessage(conversationId, "user", body.optString("content")) {
        put("status", "queued").put("mode", mode).put("attachment_ids", attachmentIds)
            .put("observation_ids", body.optJSONArray("observation_ids") ?: JSONArray()).put("scene_id", body.opt("scene_id") ?: JSONObject.NULL)
        clientId?.let { put("client_message_id", it) }
        task?.let { put("work_task_id", it.getString("id")) }
    }
    task?.let { changeTask(it) { getJSONArray("instructions").put(JSONObject().put("text", message.getString("content")).put("status", "pending")) } }
    scheduleReply(message, device)
    return message
}

/** Plans a reply to [user]: reply.status queued now, the reply itself after replyDelayMs (or at respond-now). */
internal fun StandInServer.scheduleReply(user: JSONObject, device: String) {
    val turn = user.getString("id")
    val plan = JSONObject().put("turn_id", turn).put("conversation_id", user.getString("conversation_id")).put("status", "queued")
        .put("label", "稍后回应").put("due_at", iso(System.currentTimeMillis() + replyDelayMs))
    plans[turn] = plan
    emit("reply.status", plan)
    val entry = StandInServer.Pending(user, device)
    pending[turn] = entry
    entry.future = executor.schedule({ deliver(turn) }, replyDelayMs, TimeUnit.MILLISECONDS)
}

internal fun StandInServer.dropPending(turn: String): Boolean {
    val entry = pending.remove(turn) ?: return false
    entry.future?.cancel(false)
    plans.remove(turn)
    emit("reply.status", JSONObject().put("turn_id", turn).put("status", "cancelled"))
    return true
}

internal fun StandInServer.deliver(turn: String): Unit = synchronized(this) {
    val entry = pending.remove(turn) ?: return
    entry.future?.cancel(false)
    val user = entry.message
    emit("reply.status", plans.getValue(turn).put("status", "running").put("label", ""))
    val song = SONG.find(user.getString("content").trim())?.groupValues?.get(1)
    val text = if (song != null) "唱给你听：《$song》" else replyText(user, 0)
    val reply = addMessage(user.getString("conversation_id"), "assistant", text) {
        put("parent_id", turn).put("reply_id", turn).put("mode", user.optString("mode", "message"))
        song?.let { put("recording", coverRecording(it)) }
    }
    update(user) { put("status", "completed") }
    plans.remove(turn)
    emit("reply.status", JSONObject().put("turn_id", turn).put("status", "completed"))
    usage += StandInServer.Usage(System.currentTimeMillis(), "chat", user.optString("mode", "message"), user.getString("content").length, text.length)
    if (song != null) commitSong(reply.getString("id"), entry.device)
}

/** The reply, made from the user's own words: an echo, what was attached, and a marker for each rewrite. */
internal fun replyText(user: JSONObject, variant: Int): String {
    val words = user.optString("content").trim().replace(Regex("\\s+"), " ")
    val images = user.optJSONArray("attachment_ids")?.length() ?: 0
    val observed = user.optJSONArray("observation_ids")?.length() ?: 0
    val parts = listOfNotNull(
        words.takeIf { it.isNotEmpty() }?.let { "你说的是“$it”" },
        "看到了你发来的 $images 张图片".takeIf { images > 0 },
        "也对照了 $observed 条观察".takeIf { observed > 0 },
    )
    val said = (if (variant > 0) "换个说法（$variant）：" else "") + parts.joinToString("，").ifEmpty { "我在听" } + "。"
    return if (user.optString("mode") == "together") "（点点头）「$said」" else said
}

internal fun StandInServer.coverRecording(title: String): JSONObject {
    val id = "cover_" + newId()
    covers[id] = JSONObject().put("status", "queued").put("artist", "").put("title", title)
    return JSONObject().put("id", id).put("title", title).put("duration_ms", songSeconds(title) * 1000).put("status", "queued")
}

internal fun StandInServer.respondNow(conversationId: String): JSONObject {
    val turns = pending.filterValues { it.message.getString("conversation_id") == conversationId }.keys.toList()
    turns.forEach { deliver(it) }
    return JSONObject().put("delivered", turns.size)
}

internal fun StandInServer.cancelReply(id: String): JSONObject {
    val message = messages[id] ?: throw Fail(404, "消息不存在")
    if (!dropPending(id)) throw Fail(409, "这条消息已没有等待中的回复")
    update(message) { put("status", "cancelled") }
    return message
}

internal fun StandInServer.retryReply(id: String, device: String): JSONObject {
    val message = liveMessage(id)
    if (message.getString("role") != "user") throw Fail(422, "只能重试自己的消息")
    if (id !in pending) {
        update(message) { put("status", "queued") }
        scheduleReply(message, device)
    }
    return message
}

internal fun StandInServer.revisionPreview(id: String, action: String): JSONObject {
    val message = liveMessage(id)
    if (action !in setOf("edit", "rewrite", "delete")) throw Fail(422, "未知的修改方式")
    if (action == "rewrite" && (message.getString("role") != "assistant" || !message.has("parent_id"))) throw Fail(422, "只有回复可以改写")
    val token = newId()
    revisionTokens[token] = JSONObject().put("message_id", id).put("action", action).put("seq", lastSeq(message.getString("conversation_id")))
    val affected = later(message).size
    return JSONObject().put("token", token).put("content", message.optString("content"))
        .put("removed_count", when (action) { "edit" -> affected; "delete" -> affected + 1; else -> 0 })
        .put("conversation_count", 1)
        .put("notice", if (action == "rewrite") "会按原来的意思重新组织这条回复，改写完成前原话保留。" else "")
}

internal fun StandInServer.revisionApply(id: String, body: JSONObject, withChanges: Boolean, device: String): JSONObject {
    val token = revisionTokens.remove(body.optString("token"))
    val action = body.optString("action")
    if (conflictNext) { conflictNext = false; throw Fail(409, "对话已有变化，请重新确认") }
    val message = liveMessage(id)
    val conversationId = message.getString("conversation_id")
    if (token == null || token.getString("message_id") != id || token.getString("action") != action || token.getLong("seq") != lastSeq(conversationId)) {
        throw Fail(409, "对话已有变化，请重新确认")
    }
    val changed = mutableListOf<JSONObject>()
    when (action) {
        "rewrite" -> rewrite(message)
        "edit" -> {
            if (body.optString("content").isBlank()) throw Fail(422, "内容不能为空")
            later(message).forEach { markDeleted(it); changed += it }
            val user = message.getString("role") == "user"
            dropPending(id)
            update(message) { put("content", body.getString("content")); if (user) put("status", "queued") }
            changed += message
            if (user) scheduleReply(message, device)
        }
        else -> (listOf(message) + later(message)).forEach { markDeleted(it); changed += it }
    }
    val revision = JSONObject().put("conversation_ids", JSONArray().put(conversationId)).put("at", System.currentTimeMillis())
    if (action != "rewrite") emit("history.revised", revision)
    val result = JSONObject().put("revision", revision).put("scene", copy(scene))
    if (withChanges) result.put("changes", JSONArray(changed.map(::copy)))
    return result
}

/** A rewrite job: reply.rewrite.updated queued, then the reply made again from its user message, then completed. */
private fun StandInServer.rewrite(message: JSONObject) {
    val job = JSONObject().put("id", newId()).put("message_id", message.getString("id")).put("status", "queued")
    emit("reply.rewrite.updated", job)
    executor.schedule({
        synchronized(this) {
            if (message.optString("status") == "deleted") return@synchronized emit("reply.rewrite.updated", job.put("status", "failed"))
            val user = messages[message.getString("parent_id")]?.takeIf { it.optString("status") != "deleted" } ?: message
            val variant = (rewriteCounts[message.getString("id")] ?: 0) + 1
            rewriteCounts[message.getString("id")] = variant
            val text = replyText(user, variant)
            message.put("content", text).put("rewrite_id", job.getString("id")).put("updated_at", stamp())
            emit("message.rewritten", message)
            emit("reply.rewrite.updated", job.put("status", "completed"))
            usage += StandInServer.Usage(System.currentTimeMillis(), "rewrite", message.optString("mode", "message"), user.optString("content").length, text.length)
        }
    }, replyDelayMs, TimeUnit.MILLISECONDS)
}

/** The latest 20 messages of [conversationId] with seq below [before], and whether older ones remain. */
internal fun StandInServer.page(conversationId: String, before: Long?): Pair<List<JSONObject>, Boolean> {
    val all = messages.values.filter { it.getString("conversation_id") == conversationId && (before == null || it.getLong("seq") < before) }
    val page = all.takeLast(20)
    return page to (all.size > page.size)
}

internal fun StandInServer.homePage(before: Long?): JSONObject {
    val (page, more) = page(homeId, before)
    return JSONObject().put("conversation_id", homeId).put("messages", JSONArray(page.map(::copy)))
        .put("next_before", if (more) page.first().getLong("seq").toString() else JSONObject.NULL).put("has_more", more)
}

internal fun StandInServer.deleteConversation(id: String): JSONObject {
    if (id == homeId) throw Fail(409, "主对话不能删除")
    conversations.remove(id) ?: throw Fail(404, "对话不存在")
    messages.values.filter { it.getString("conversation_id") == id }.forEach { dropPending(it.getString("id")); messages.remove(it.getString("id")) }
    tasks.values.removeAll { it.optString("conversation_id") == id }
    emit("conversation.deleted", JSONObject().put("id", id))
    return JSONObject().put("id", id).put("deleted", true)
}

internal fun StandInServer.search(query: String): JSONArray = JSONArray(
    messages.values.filter { it.optString("status") != "deleted" && query.isNotBlank() && it.optString("content").contains(query.trim(), ignoreCase = true) }
        .reversed().take(50).map(::copy),
)

internal fun StandInServer.companionState(): JSONObject = JSONObject().put("state", copy(state)).put("cursor", cursor)
    .put("scene", copy(scene)).put("assistant", copy(scene)).put("primary_conversation_id", homeId).put("activity", copy(activity))
    .put("plans", JSONArray(plans.values.map(::copy))).put("voice", copy(voice)).put("curiosity", JSONObject())
    .put("reflection", JSONObject()).put("experience_watermark_ms", (observations.values.lastOrNull()?.let {
        Instant.parse(it.getString("created_at")).toEpochMilli()
    } ?: 0L).toDouble())

internal fun StandInServer.snapshot(): JSONObject = JSONObject()
    .put("conversations", JSONArray(conversations.values.map(::copy))).put("messages", JSONArray(messages.values.map(::copy)))
    .put("notes", JSONArray(notes.values.map(::copy))).put("agent_jobs", JSONArray(jobs.values.map(::copy)))
    .put("work_tasks", JSONArray(tasks.values.map(::copy))).put("activity", copy(activity))
    .put("observations", JSONArray(observations.values.toList().takeLast(60).reversed().map(::copy))).put("cursor", cursor)

internal fun StandInServer.sync(after: Long): JSONObject {
    val newer = events.filter { it.getLong("delivery_seq") > after }
    return JSONObject().put("events", JSONArray(newer.take(100))).put("has_more", newer.size > 100)
}

internal fun StandInServer.changeTask(task: JSONObject, change: JSONObject.() -> Unit) {
    task.change()
    emit("work.task.updated", task.put("version", task.getInt("version") + 1))
}
