/*
 * Feeds in-memory bytes to Android media playback as a MediaDataSource; after close, reads return
 * -1 and the size is 0.
 */
package dev.companion.mobile

import android.media.MediaDataSource

internal class MusicBytes(private var bytes: ByteArray?) : MediaDataSource() {
    override fun getSize(): Long = bytes?.size?.toLong() ?: 0L

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        val bytes = bytes ?: return -1
        if (size == 0) return 0
        if (position < 0 || position >= bytes.size) return -1
        val start = position.toInt()
        // Reads near the end are clamped: a 10-byte read at position 8 of a 12-byte array copies 4
        // bytes.
        val count = minOf(size, bytes.size - start)
        bytes.copyInto(buffer, offset, start, start + count)
        return count
    }

    override fun close() {
        bytes = null
    }
}
