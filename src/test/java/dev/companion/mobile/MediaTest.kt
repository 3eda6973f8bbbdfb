/*
 * Plays a recording, a cover, read-aloud speech and a message image through the UI, using
 * Robolectric's shadow MediaPlayer and AudioTrack. The music test records every player created, so
 * the first belongs to the recording and the second to the cover, whose data source points at a
 * local relay that is then fetched directly. The speech test holds the audio device after its
 * first write so playback stays playing until the stop button ends it. The image test checks a
 * single download, and that the stored file reads as the image only after the repository cipher
 * opens it.
 */
package dev.companion.mobile

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.net.Socket
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Music, speech and images. Robolectric's MediaPlayer and AudioTrack are shadows. */
@RunWith(RobolectricTestRunner::class)
class MediaTest : AppHarness() {
    @get:Rule val compose = rule

    @Test
    fun recordingPlaysItsBytesAndCommittedCoverPlaysThroughRelay() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every source reports a 60 second duration, and each created player is appended in
        // creation order.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Taken once here, then polled as a state flow inside the waits.
        val music = app.repository.music.state
        waitForChat()

        val recorded = server.seedRecordingMessage("晚风")
        waitFor("the recording card") { hasTag("recording-$recorded") }
        // The true argument searches the unmerged tree, where the button sits under the recording
        // card's tag.
        rule.onNode(hasText("播放") and hasAnyAncestor(hasTestTag("recording-$recorded")), true).performScrollTo().performClick()
        // The screen is read first: reading it lets the main looper run, where playback's callbacks arrive.
        waitFor("the recording playing") { has("正在播放") && music.value == MusicStatus(recorded, "playing") }
        assertTrue(server.received("/api/v1/music/recordings/rec_"))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)

        // A cover committed for this device starts by itself: polled until ready, then streamed through the relay.
        val cover = server.seedCoverMessage("小城故事")
        // Its polls wait a second each on the main looper, whose clock moves only when the test moves it.
        waitFor("the cover playing") {
            // Each wait step advances the main looper clock by 250 ms, so the one second poll
            // delays can elapse.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            has("正在播放") && music.value == MusicStatus(cover, "playing")
        }
        // Starting the cover ended the recording's player.
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
        // The cover was polled at least three times.
        assertTrue(server.requests.count { it.matches(Regex("GET /api/v1/music/covers/cover_\\w+")) } >= 3)
        // The shadow's DataSource keeps the URL in a private field, read here by reflection to
        // reach the relay.
        val relay = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(players[1].dataSource) as String
        val served = OkHttpClient().newCall(Request.Builder().url(relay).build()).execute().use { it.body!!.bytes() }
        // The relay's bytes begin with the literal RIFF.
        assertEquals("RIFF", served.copyOf(4).decodeToString())
        // A player that drops its connection mid-request ends only that request: the relay serves the next.
        Socket("127.0.0.1", URI(relay).port).use { it.getOutputStream().write("GET ${URI(relay).path} HTTP/1.1\r\n\r\n".toByteArray()); it.setSoLinger(true, 0) }
        // The raw socket above sent a request and closed with SO_LINGER 0, which resets the
        // connection; this fetch must still get the same bytes.
        assertArrayEquals(served, OkHttpClient().newCall(Request.Builder().url(relay).build()).execute().use { it.body!!.bytes() })
        assertTrue(server.received("/api/v1/music/covers/cover_") && server.requests.any { it.endsWith("/stream") })
    }

    @Test
    fun readAloudPlaysPcmAndTopBarStopsIt() {
        // The audio device takes the first block, then holds the next until the test is done, so the speech stays playing.
        val written = AtomicInteger()
        val hold = CountDownLatch(1)
        // The running total before the first write is 0, so that write returns; every later write
        // waits on the latch for up to 20 seconds.
        val device = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> if (written.getAndAdd(bytes.size) > 0) hold.await(20, TimeUnit.SECONDS) }
        ShadowAudioTrack.addAudioDataListener(device)
        try {
            val speech = app.repository.speech.state
            waitForChat()
            val reply = server.addAssistantMessage(text = "晚安，今天辛苦了，明天见。")
            waitFor("the reply") { hasTag("message-$reply") }
            rule.onNodeWithTag("message-$reply").performTouchInput { longClick() }
            rule.onNodeWithText("朗读这条").performClick()
            waitFor("the reply read aloud") { speech.value == SpeechPlayback(reply, "playing") }
            assertTrue(server.received("/api/v1/voice/live") && written.get() > 0)
            rule.onNodeWithContentDescription("停止语音播放").performClick()
            waitFor("the speech stopped") { speech.value.phase == "idle" && !has(hasContentDescription("停止语音播放")) }
        } finally {
            // Releasing the latch frees a write still waiting, and removing the listener keeps it
            // from reaching other tests.
            hold.countDown()
            ShadowAudioTrack.removeAudioDataListener(device)
        }
    }

    @Test
    fun messageImageDownloadsOnceStaysSealedShowsAndPreviews() {
        waitForChat()
        val message = server.addAssistantImage(text = "给你看看晚霞")
        waitFor("the image") { hasTag("message-image") }
        val attachment = vm.messages.value.first { it.id == message }.attachments.single()
        rule.onNodeWithTag("message-image").performClick()
        waitFor("the preview") { hasTag("image-preview") }
        // Showing and previewing the image made exactly one download request.
        assertEquals(1, server.requests.count { it == "GET /api/v1/attachments/$attachment" })
        val stored = File(app.repository.images, attachment).readBytes()
        val png = byteArrayOf(-119, 80, 78, 71)
        // The stored file does not begin with these bytes; only after cipher.openBytes does it.
        assertFalse(stored.copyOf(4).contentEquals(png))
        assertArrayEquals(png, app.repository.cipher.openBytes(stored).copyOf(4))
    }

}
