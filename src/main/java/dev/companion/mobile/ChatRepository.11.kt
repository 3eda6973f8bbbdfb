package dev.companion.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.room.withTransaction
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatRepository(
  val cipher: LocalCipher,
  val api: ApiClient,
  private val scope: CoroutineScope,
  val database: ChatDatabase,
  private val dao: ChatDao,
  private val images: File,
) {
  suspend fun cancel(message: MessageItem): JSONObject = withContext(Dispatchers.IO) {
    // Targets the parent message when one is set.
    api.json("POST", "/api/v1/messages/${message.parentId ?: message.id}/cancel")
  }
  suspend fun loadOlder(id: String, before: Int): Boolean = withContext(Dispatchers.IO) {
    val response = api.json("GET", "/api/v1/conversations/$id/messages?before=$before")
    val messages = response.getJSONArray("messages")
    database.withTransaction {
      messages.objects().forEach { message ->
        if (message.getString("id").isNotBlank()) {
          put(message.getString("id"), message.toString(),
            "persistent" in message.stringList("scopes"), messageText(message))
        }
        if (message.optString("kind") == "run_result") putRunPreview(message)
      }
    }
    response.optBoolean("has_more")
  }
  suspend fun rename(id: String, title: String): Unit = withContext(Dispatchers.IO) {
    val response = api.json("PATCH", "/api/v1/conversations/$id", JSONObject().put("title", title))
    // The stored scope never exceeds Personal's ordinal.
    database.withTransaction { putConversation(response.toString(), null, null, minOf(ChatScope.Personal.ordinal, response.getInt("scope"))) }
  }
  suspend fun deleteConversation(id: String): Unit = withContext(Dispatchers.IO) {
    api.json("DELETE", "/api/v1/conversations/$id")
    database.withTransaction { removeLocalConversation(id) }
  }
  private suspend fun removeLocalConversation(id: String) {
    val removedAttachments = dao.conversationMessages(id).flatMap { JSONObject(cipher.open(it.payload)).stringList("attachment_ids") }.toSet()
    dao.removeConversation(id); dao.removeMessages(id); dao.removePendingConversation(id)
    // Runs after the deletes, so only attachments no longer referenced by any remaining message
    // lose their files; ids are limited to letters, digits, '_' and '-' so each names a single
    // file directly under images.
    val retained = dao.allMessages().flatMap { JSONObject(cipher.open(it.payload)).stringList("attachment_ids") }.toSet()
    (removedAttachments - retained).filter { it.matches("[A-Za-z0-9_-]+".toRegex()) }.forEach { File(images, it).delete() }
  }
  suspend fun search(query: String): List<MessageItem> = withContext(Dispatchers.IO) {
    searchLocal(query)
  }
  // Downscales the picked image to at most 2048 px, applies its EXIF orientation,
  // re-encodes it as JPEG and stores it encrypted under a new random id.
  suspend fun importImage(uri: Uri): String = withContext(Dispatchers.IO) {
    val limit = 12 * 1024 * 1024
    fun abort(message: String): Nothing { throw IOException(message) }
    val source = context.contentResolver.openInputStream(uri)?.use {
      // Reading one byte past the limit lets the size check tell an oversized image from one of
      // exactly 12 MB.
      readBounded(it, limit + 1)
    } ?: abort("无法打开图片")
    require(source.size <= limit) { "图片不能超过 12 MB" }
    val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(source, 0, source.size, probe)
    // Multiplies as Long so large dimensions cannot overflow Int before the 30-million-pixel cap.
    require(probe.outWidth > 0 && probe.outHeight > 0 &&
      probe.outWidth.toLong() * probe.outHeight <= 30_000_000L) { "请选择有效且尺寸适中的图片" }
    val bitmapOptions = BitmapFactory.Options().apply { inSampleSize = 1 }
    // Halves the decode until both sides are at most 4096; 10000×6000 gives sample size 4,
    // decoding 2500×1500.
    while (probe.outWidth / bitmapOptions.inSampleSize > 4096 ||
      probe.outHeight / bitmapOptions.inSampleSize > 4096)
      bitmapOptions.inSampleSize *= 2
    val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, bitmapOptions)
      ?: error("图片解码失败")
    val exif = ExifInterface(source.inputStream())
    val matrix = android.graphics.Matrix().apply {
      if (exif.isFlipped) postScale(-1f, 1f)
      postRotate(exif.rotationDegrees.toFloat())
      // Scale comes from the pre-rotation size; 2500×1500 gives 0.8192, so the long side becomes
      // 2048.
      val scale = (2048f / maxOf(decoded.width, decoded.height)).coerceAtMost(1f)
      postScale(scale, scale)
    }
    val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    val stored = ByteArrayOutputStream().use {
      oriented.compress(Bitmap.CompressFormat.JPEG, 90, it); it.toByteArray()
    }
    // createBitmap can return its input unchanged, so recycling both would recycle one bitmap
    // twice.
    if (oriented !== decoded) decoded.recycle()
    oriented.recycle()
    val id = UUID.randomUUID().toString()
    File(images, id).writeBytes(cipher.sealBytes(stored))
    id
  }
  suspend fun image(id: String): ByteArray = withContext(Dispatchers.IO) {
    loadImage(id)
  }
}
