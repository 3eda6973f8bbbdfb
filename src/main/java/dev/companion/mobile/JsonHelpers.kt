package dev.companion.mobile

import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.json.JSONObject

/**
 * A missing key and a JSON null both give null (optString would give "" or "null").
 */
fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else getString(key)

@JvmName("nullableStringOf")
fun nullableString(json: JSONObject, key: String): String? = json.nullableString(key)

/**
 * A missing key or a non-array value yields an empty list.
 */
fun JSONObject.stringList(key: String): List<String> =
    optJSONArray(key)?.let { array -> (0 until array.length()).map(array::getString) } ?: emptyList()

@JvmName("stringListOf")
fun stringList(json: JSONObject, key: String): List<String> = json.stringList(key)

/**
 * Reads until end of stream or [limit] bytes, whichever comes first; callers that must refuse
 * larger input ask for one byte more and check the size.
 */
fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (output.size() < limit) {
        val count = read(buffer, 0, minOf(buffer.size, limit - output.size()))
        if (count < 0) break
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}

@JvmName("readBoundedOf")
fun readBounded(input: InputStream, limit: Int): ByteArray = input.readBounded(limit)

/**
 * A stored or received message JSON as the timeline shows it. Deleted copies carry no content.
 */
fun messageItem(json: JSONObject): MessageItem = MessageItem(
    id = json.getString("id"),
    conversationId = json.getString("conversation_id"),
    seq = json.getInt("seq"),
    role = json.getString("role"),
    content = json.nullableString("content").orEmpty(),
    status = json.optString("status"),
    error = json.nullableString("error"),
    parentId = json.nullableString("parent_id"),
    attachments = json.stringList("attachment_ids"),
    createdAt = json.getString("created_at"),
    mode = json.nullableString("mode") ?: "message",
    action = json.nullableString("action").orEmpty(),
    sceneId = json.nullableString("scene_id"),
    blocks = json.rows("blocks").map { SceneTextBlock(it.getString("kind"), it.getString("text")) },
    segmentIndex = json.optInt("segment_index", 0),
    segmentCount = json.optInt("segment_count", 1),
    observationIds = json.stringList("observation_ids"),
    replyId = json.nullableString("reply_id"),
    rewriteId = json.nullableString("rewrite_id"),
    workArtifacts = json.rows("work_artifacts").map { WorkArtifact(it.getString("id"), it.getString("title")) },
    recording = json.optJSONObject("recording")?.let {
        Recording(
            it.getString("id"),
            it.nullableString("title").orEmpty(),
            it.optInt("duration_ms"),
            it.nullableString("artist").orEmpty(),
            it.nullableString("status").orEmpty(),
            it.nullableString("error").orEmpty(),
        )
    },
)
