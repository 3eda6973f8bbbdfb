/*
 * Keeps the wallpaper, dim level and fit flag in one StateFlow. Dim and fit persist in shared
 * preferences and are read at construction. The wallpaper persists in an AtomicFile passed through
 * LocalCipher and enters the state only after load or import. A Mutex serializes load, import and
 * clear so file access never interleaves, while dim and fit bypass it.
 */
package dev.companion.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.AtomicFile

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import kotlin.math.max

class AppearanceStore(
    private val context: Context,
    private val cipher: LocalCipher,
) {
    private val prefs = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    private val file = AtomicFile(File(context.filesDir, "wallpaper.enc"))
    private val lock = Mutex()
    /**
     * The wallpaper stays null until load runs, and dim is clamped to the same 0 to 0.8 range that
     * dim() enforces.
     */
    private val mutable = MutableStateFlow(
        Appearance(
            dim = prefs.getFloat("dim", 0.28f).coerceIn(0f, .8f),
            fit = prefs.getBoolean("fit", false),
        )
    )
    val state: StateFlow<Appearance> = mutable.asStateFlow()

    suspend fun load() = withContext(Dispatchers.IO) {
        lock.withLock {
            // Any failure, such as a missing file or a cipher or decode error, yields a null
            // wallpaper instead of throwing.
            val bitmap = runCatching {
                val bytes = cipher.openBytes(file.readFully())
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
            mutable.update { it.copy(wallpaper = bitmap) }
        }
    }

    suspend fun import(uri: Uri) = withContext(Dispatchers.IO) {
        lock.withLock {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBounded(12 * 1024 * 1024) }
                ?: error("无法打开壁纸")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // A zero size means the bytes did not decode as an image; 6000 by 4000 is 24,000,000
            // pixels and passes.
            require(bounds.outWidth > 0 && bounds.outHeight > 0 &&
                bounds.outWidth.toLong() * bounds.outHeight <= 30_000_000L) {
                "请选择 12 MB、3000 万像素以内的图片"
            }
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
                // Doubles the sample size until the longest side fits 4096: 6000 wide gives 6000,
                // then 3000, so it stops at 2.
                while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > 4096) inSampleSize *= 2
            }
            val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: error("壁纸解码失败")
            val exif = ExifInterface(ByteArrayInputStream(bytes))
            val matrix = Matrix()
            if (exif.isFlipped) matrix.postScale(-1f, 1f)
            matrix.postRotate(exif.rotationDegrees.toFloat())
            // Caps the longest side at 2048 after mirroring and rotation: a 3000 by 2000 decode
            // gets a scale of about 0.683, and smaller images keep their size.
            val scale = 2048f / max(source.width, source.height)
            if (scale < 1f) matrix.postScale(scale, scale)
            val bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            // createBitmap can return the source itself when nothing changes, so the source is
            // recycled only when it is a different object.
            if (bitmap !== source) source.recycle()
            // The new bitmap is released if it cannot be stored or published.
            try {
                val encoded = ByteArrayOutputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                    it.toByteArray()
                }
                val output = file.startWrite()
                try {
                    output.write(cipher.sealBytes(encoded))
                    file.finishWrite(output)
                } catch (e: Exception) {
                    // Discards the partial write, which leaves the previous file intact.
                    file.failWrite(output)
                    throw e
                }
                mutable.update { it.copy(wallpaper = bitmap) }
            } catch (e: Exception) {
                bitmap.recycle()
                throw e
            }
        }
    }

    fun dim(value: Float) {
        val clean = value.coerceIn(0f, .8f)
        mutable.update { it.copy(dim = clean) }
        // The state updates at once, while apply() writes the preferences in the background.
        prefs.edit().putFloat("dim", clean).apply()
    }

    fun fit(value: Boolean) {
        mutable.update { it.copy(fit = value) }
        prefs.edit().putBoolean("fit", value).apply()
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        lock.withLock {
            file.delete()
            // This also removes dim and fit, so the next construction falls back to the defaults
            // that match Appearance().
            prefs.edit().clear().commit()
            mutable.value = Appearance()
        }
    }
}
