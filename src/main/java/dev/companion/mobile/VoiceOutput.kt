/*
 * Plays streamed speech through a streaming AudioTrack as 16-bit mono PCM, either taken directly
 * at 24 kHz or decoded from Opus packets by OpusVoice. Callers push chunks with write and finish
 * with end or stop, while a background IO coroutine drains the channel, builds up a prebuffer
 * before playing, and pauses to deepen it after underruns. It reports when the first loud audio
 * reaches the playhead, then the pause count and milliseconds played, then onDone unless stop was
 * called. The lock keeps stop and the playback coroutine agreeing on the track and the stopped
 * flag.
 */
package dev.companion.mobile

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.trySendBlocking

class VoiceOutput(
  scope: CoroutineScope,
  private val opus: Boolean,
  bufferMs: Int,
  private val onAudible: (Long) -> Unit,
  private val onStats: (Int, Long) -> Unit,
  private val onDone: (Boolean) -> Unit,
) {
  private val rate = if (opus) OpusVoice.RATE else 24_000
  /**
   * Prebuffer target in milliseconds before playback starts, clamped so 100 becomes 360 and 5000
   * becomes 1200.
   */
  private val initialMs = bufferMs.coerceIn(360, 1_200)
  private val packets = Channel<ByteArray>(32)
  private val lock = Any()

  @Volatile private var stopped = false
  private var track: AudioTrack? = null
  /**
   * ok turns true only if decoding and playback both finish without an exception; cancellation is
   * rethrown but still reaches finally.
   */
  private val job = scope.launch(Dispatchers.IO) {
    var ok = false
    try {
      coroutineScope {
        if (opus) {
          val pcm = Channel<ByteArray>(32)
          // Closing pcm in finally lets playPcm's receive loop end when decoding finishes or
          // fails.
          launch { try { OpusVoice.decode(packets, pcm) } finally { pcm.close() } }
          playPcm(pcm)
        } else {
          playPcm(packets)
        }
      }
      ok = true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Playback failures are reported through onDone(false).
    } finally {
      packets.cancel()
      synchronized(lock) { track?.release(); track = null }
      // A stop call suppresses onDone, so callers that stop get no completion callback.
      if (!stopped) onDone(ok)
    }
  }

  @Throws(InterruptedException::class)
  fun write(bytes: ByteArray) {
    // Blocks the calling thread while 32 chunks are already queued; the send result is not
    // checked.
    packets.trySendBlocking(bytes)
  }

  fun end() {
    packets.close()
  }

  fun stop() {
    synchronized(lock) {
      // Set under the lock so playPcm's track registration and start both observe it.
      stopped = true
      track?.let { audio -> runCatching { audio.pause(); audio.flush() } }
    }
    packets.cancel()
    job.cancel()
  }

  private suspend fun playPcm(input: ReceiveChannel<ByteArray>): Unit = coroutineScope {
    val first = input.receiveCatching().getOrNull() ?: return@coroutineScope
    val minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val audio = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setBufferSizeInBytes(max(minimum, rate * 4)).build()
    synchronized(lock) {
      // Releases a track created after stop, since stop could not have paused it.
      if (stopped) { audio.release(); return@coroutineScope }
      track = audio
    }
    if (Build.VERSION.SDK_INT >= 31) audio.setStartThresholdInFrames(1)
    var written = 0L
    var started = false
    var pauses = 0
    var targetMs = initialMs
    var seenUnderruns = audio.underrunCount
    var lastGrowth = SystemClock.elapsedRealtime()
    // Long.MAX_VALUE keeps the observer silent until loud audio is found.
    val voiceHead = AtomicLong(Long.MAX_VALUE)
    // 10 ms of frames per energy window, 240 at 24000 Hz; energyStep is that in bytes.
    val energyFrame = rate / 100
    val energyStep = energyFrame * 2
    var consecutiveEnergy = 0
    fun start() = synchronized(lock) { if (!stopped && !started) { audio.play(); started = true } }
    // Polls every 8 ms and calls onAudible once, when the playhead reaches the first loud frame.
    val observer = launch { while (isActive && !stopped) { if (audio.playbackHeadPosition >= voiceHead.get()) { onAudible(System.currentTimeMillis()); break }; delay(8) } }
    try {
      var chunk: ByteArray? = first
      while (chunk != null && !stopped) {
        val data = chunk
        val head = audio.playbackHeadPosition.toLong()
        val underruns = audio.underrunCount
        // An underrun with almost nothing queued pauses playback and grows the prebuffer target.
        if (started && underruns > seenUnderruns && written - head < rate / 25) {
          synchronized(lock) { if (!stopped) audio.pause(); pauses++ }
          started = false
          lastGrowth = SystemClock.elapsedRealtime()
          // Each underrun adds 320 ms up to 1450, e.g. 360, 680, 1000, 1320, 1450.
          targetMs = minOf(1_450, targetMs + 320)
        }
        seenUnderruns = underruns
        if (voiceHead.get() == Long.MAX_VALUE) {
          // Partial trailing windows are skipped, and consecutiveEnergy carries across chunks.
          for (offset in 0..(data.size - energyStep) step energyStep) {
            var sum = 0.0
            var index = offset
            while (index < offset + energyStep) {
              // Little-endian signed 16-bit sample.
              val sample = ((data[index].toInt() and 255) or (data[index + 1].toInt() shl 8)).toShort().toDouble()
              sum += sample * sample
              index += 2
            }
            consecutiveEnergy = if (sum / energyFrame > 67_750.0) consecutiveEnergy + 1 else 0
            if (consecutiveEnergy >= 2) {
              // offset / 2 converts bytes to frames, and subtracting energyFrame backs up to the
              // first of the two loud windows, e.g. written 1000 and offset 480 gives 1000.
              voiceHead.set(max(1L, written + offset / 2 - energyFrame))
              break
            }
          }
        }
        var offset = 0
        while (offset < data.size && !stopped) {
          val count = audio.write(data, offset, data.size - offset, AudioTrack.WRITE_NON_BLOCKING)
          if (count < 0) error("声音输出设备暂不可用")
          offset += count
          written += count / 2
          // Starts once queued frames reach the target, 8640 frames for 360 ms at 24000 Hz, or
          // when the track buffer is full.
          if (!started && (written - audio.playbackHeadPosition >= rate * targetMs / 1_000 || count == 0)) start()
          if (count == 0) delay(5)
        }
        if (!started && written > head) {
          // Waits at most 1500 ms after the last growth, but never less than 1 ms.
          val waitMs = (1_500 - (SystemClock.elapsedRealtime() - lastGrowth)).coerceAtLeast(1)
          // No further packet within the wait: start playing what is already buffered.
          chunk = (withTimeoutOrNull(waitMs) { input.receiveCatching() } ?: run { start(); input.receiveCatching() }).getOrNull()
        } else {
          chunk = input.receiveCatching().getOrNull()
        }
      }
      if (!stopped && written > 0) {
        start()
        // After input ends, waits up to 3.6 s for the playhead to reach every written frame and
        // fails if it does not.
        val end = SystemClock.elapsedRealtime() + 3_600
        while (audio.playbackHeadPosition < written && SystemClock.elapsedRealtime() < end) delay(8)
        if (!stopped && audio.playbackHeadPosition < written) error("声音输出提前结束")
      }
    } finally {
      observer.cancel()
      // Played milliseconds from frames, e.g. 48000 frames at 24000 Hz gives 2000.
      onStats(pauses, minOf(written, audio.playbackHeadPosition.toLong()) * 1_000 / rate)
    }
  }
}
