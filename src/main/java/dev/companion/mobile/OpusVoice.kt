/*
 * Decodes a stream of length-prefixed Opus packets into 16-bit mono PCM with an Android MediaCodec
 * decoder. decode configures the codec from a built identification header and timing values, then
 * feeds packets in through decodeSlot and pulls PCM out through decodeDrain. decodeSlot drains
 * output whenever no input slot is free, so a full output queue cannot stall input. Both helpers
 * share the caller's codec and BufferInfo and check for cancellation on every loop.
 */
package dev.companion.mobile

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * 硬件 Opus 解码（audio/opus），MediaCodec 解出 48kHz/单声道的 s16 PCM。
 */
internal object OpusVoice {
    private const val MIME = "audio/opus"
    const val RATE = 48000

    private fun format(): MediaFormat =
        MediaFormat.createAudioFormat(MIME, RATE, 1)

    // CSD-1/CSD-2：int64 纳秒
    private fun nanos(ns: Long): ByteBuffer =
        ByteBuffer.wrap(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(ns).array())

    // OpusHead（19 字节，CSD-0）
    private fun OpusHead(): ByteArray {
        // The layout is little-endian: 8-byte magic, version, channels, 16-bit pre-skip, 32-bit
        // rate, 16-bit gain and mapping family, so 8+1+1+2+4+2+1 = 19 bytes.
        val b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        b.put("OpusHead".toByteArray(Charsets.US_ASCII)) // magic
        b.put(1) // version
        b.put(1) // channels
        b.putShort(0) // pre_skip
        b.putInt(24000) // input sample rate
        b.putShort(0) // output gain
        b.put(0) // mapping family
        return b.array()
    }

    /**
     * Computed once, on first access; any exception during the codec lookup counts as unsupported.
     */
    val supported: Boolean by lazy {
        try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format()) != null
        } catch (_: Throwable) {
            false
        }
    }

    /** 把 [2 字节大端长度][Opus 包] 流 → 解码后的 s16 PCM 块送入 output */
    suspend fun decode(input: ReceiveChannel<ByteArray>, output: SendChannel<ByteArray>) {
        val codec = MediaCodec.createDecoderByType(MIME)
        val info = MediaCodec.BufferInfo()
        try {
            val format = format().apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(OpusHead()))
                // These carry a codec delay of 0 and 80_000_000 ns (80 ms) as 8-byte values.
                setByteBuffer("csd-1", nanos(0))
                setByteBuffer("csd-2", nanos(80_000_000))
                // 输出 s16 PCM
                setInteger(MediaFormat.KEY_PCM_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT)
            }
            codec.configure(format, null, null, 0)
            codec.start()
            // Timestamps are in microseconds and advance 20 ms per packet, so the third packet is
            // queued at 40_000.
            var pts = 0L
            val step = 20_000L // 每包 20ms
            for (frame in input) {
                val buf = ByteBuffer.wrap(frame)
                while (buf.hasRemaining()) {
                    // ByteBuffer reads big-endian by default, so the bytes 0x01 0x2C give len 300;
                    // a length of 0, above 1275 or past the end of the frame throws
                    // IllegalArgumentException.
                    val len = buf.short.toInt() and 0xFFFF
                    require(len in 1 until 1276 && len <= buf.remaining())
                    val idx = decodeSlot(codec, info, output)
                    val ib = checkNotNull(codec.getInputBuffer(idx))
                    ib.clear()
                    ib.put(frame, buf.position(), len)
                    buf.position(buf.position() + len)
                    codec.queueInputBuffer(idx, 0, len, pts, 0)
                    pts += step
                }
                // One input array may hold several packets; once they are all queued, output is
                // drained, waiting up to 2 ms for the first buffer.
                decodeDrain(codec, info, output, timeout = 2_000)
            }
            codec.queueInputBuffer(decodeSlot(codec, info, output), 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // Waits through up to 300 drains of 10 ms each for the end-of-stream buffer; the
            // return still runs finally, which releases the codec.
            repeat(300) { if (decodeDrain(codec, info, output, timeout = 10_000)) return }
            error("语音解码未结束")
        } finally {
            codec.release()
        }
    }

    /**
     * Returns a free input index, polling 2 ms at a time and draining output between polls so that
     * the decoder can free input slots.
     */
    private suspend fun decodeSlot(
        codec: MediaCodec,
        info: MediaCodec.BufferInfo,
        out: SendChannel<ByteArray>,
    ): Int {
        while (true) {
            coroutineContext.ensureActive()
            val idx = codec.dequeueInputBuffer(2_000)
            if (idx >= 0) return idx
            decodeDrain(codec, info, out, timeout = 3_000)
        }
    }

    /**
     * Returns true once the end-of-stream buffer is seen, or false as soon as no output is ready.
     */
    private suspend fun decodeDrain(
        codec: MediaCodec,
        info: MediaCodec.BufferInfo,
        out: SendChannel<ByteArray>,
        timeout: Long,
    ): Boolean {
        var wait = timeout
        while (true) {
            coroutineContext.ensureActive()
            val idx = codec.dequeueOutputBuffer(info, wait)
            when {
                idx == MediaCodec.INFO_TRY_AGAIN_LATER -> return false
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val f = codec.outputFormat
                    // A decoder that reports anything other than 48 kHz mono makes this throw
                    // IllegalStateException.
                    check(f.getInteger(MediaFormat.KEY_SAMPLE_RATE) == RATE)
                    check(f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
                }
                idx >= 0 -> {
                    // Data is copied out before releaseOutputBuffer, which hands the buffer back
                    // to the codec; empty buffers, such as a bare end-of-stream marker, are not
                    // sent.
                    val data = ByteArray(info.size)
                    if (info.size != 0) {
                        val ob = checkNotNull(codec.getOutputBuffer(idx))
                        ob.position(info.offset)
                        ob.limit(info.offset + info.size)
                        ob.get(data)
                    }
                    codec.releaseOutputBuffer(idx, false)
                    if (data.isNotEmpty()) out.send(data)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                }
                else -> {} // 其他信息码
            }
            // 仅首次按超时等待，之后不再阻塞
            wait = 0L
        }
    }
}
