/*
 * Exercises the repository that CompanionApp builds directly, with no screen: each test seeds
 * drafts or messages through the dao and feeds JSON through applyEvents, saveMessage or syncOnce,
 * then reads rows back through the dao and opens their sealed payloads with repo.cipher. message,
 * event and draft build the JSON and sealed rows the repository expects, and stored reverses the
 * sealing. The outbox test points the repository's settings at a MockWebServer whose dispatcher
 * answers by path and by draft content. The repository's coroutine scope is cancelled after every
 * test.
 */
package dev.companion.mobile

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The repository's rules that the app rests on (event cursor and notification dedup, newer-wins and
 * deleted copies, the outbox on failures, drafts blocked by a revised history), driven on the
 * repository that CompanionApp builds.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val app: CompanionApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads app.repository afresh rather than keeping one captured instance.
     */
    private val repo get() = app.repository
    /**
     * One instant shared by every message built here, so "newer" and "older" copies are expressed
     * as offsets from it and created_at is the same for all.
     */
    private val now = Instant.now()

    @After
    fun stopRepository() = repo.scope.cancel()

    @Test
    fun applyEventsAppliesEachEventOnceAndNotifiesEachReplyOnce() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        repo.applyEvents(listOf(
            event(1, "message.updated", message("a1", now, "reply_id" to "r1")),
            // A second part of the same reply: no second notification.
            event(2, "message.updated", message("a2", now, "reply_id" to "r1")),
            // Already shown on the screen: its completed copy below raises none.
            event(4, "screen.reply.saved", message("b1", now, "reply_id" to "r2")),
            // Reordered below an applied event, and a repeated seq: both skipped.
            event(3, "message.updated", message("late", now)),
            event(5, "message.updated", message("b1", now, "reply_id" to "r2")),
            event(5, "message.updated", message("repeat", now)),
        ))
        // The cursor is kept as string metadata holding the highest applied delivery_seq.
        assertEquals("5", repo.dao.metadata("cursor")?.value)
        repo.applyEvents(listOf(
            // At or below the stored cursor: skipped.
            event(5, "message.updated", message("old", now)),
            // A later copy of a reply that was notified in an earlier batch.
            event(6, "message.updated", message("a1", now.plusSeconds(5), "content" to "edited")),
        ))
        assertEquals("6", repo.dao.metadata("cursor")?.value)
        // The id doubles as the assertion message, so a failure names the message that should have
        // been skipped.
        listOf("late", "repeat", "old").forEach { assertNull(it, stored(it)) }
        assertEquals("edited", stored("a1")!!.getString("content"))
        assertNotNull(stored("b1"))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Only r1's first part may have produced a notification.
        assertEquals(1, shown.size)
    }

    @Test
    fun saveMessageKeepsTheNewerCopyAndDeletedCopies() = runBlocking {
        // Newer wins: an older copy is rejected, and its draft leaves the outbox all the same.
        assertTrue(repo.saveMessage(message("m1", now)))
        draft("client-1", "c1", 1, "你好")
        // This copy is 60 seconds older, so saveMessage returns false, yet its client_message_id
        // still clears draft client-1 from the outbox.
        assertFalse(repo.saveMessage(message("m1", now.minusSeconds(60), "content" to "stale", "client_message_id" to "client-1")))
        // The first copy's content, built by message's default "text $id", survives.
        assertEquals("text m1", stored("m1")!!.getString("content"))
        assertNull(repo.dao.pendingById("client-1"))
        // A deleted copy keeps only the kept fields and frees the images no other message holds.
        File(repo.images, "img-a").writeBytes(byteArrayOf(1))
        File(repo.images, "img-b").writeBytes(byteArrayOf(2))
        repo.saveMessage(message("m2", now, "attachment_ids" to JSONArray(listOf("img-a", "img-b"))))
        // m3 also holds img-b, so deleting m2 must leave that file in place.
        repo.saveMessage(message("m3", now, "attachment_ids" to JSONArray(listOf("img-b"))))
        // One second newer than the stored m2, so the deleted copy wins.
        val deleted = message("m2", now.plusSeconds(1), "status" to "deleted", "attachment_ids" to JSONArray(listOf("img-a", "img-b")))
        repo.applyEvents(listOf(event(1, "message.updated", deleted)))
        // The deleted copy keeps only these seven keys; content, attachment_ids and the rest are
        // dropped.
        assertEquals(
            setOf("id", "conversation_id", "seq", "role", "created_at", "updated_at", "status"),
            stored("m2")!!.keys().asSequence().toSet(),
        )
        assertFalse(File(repo.images, "img-a").exists())
        assertTrue(File(repo.images, "img-b").exists())
        // A later, non-deleted copy does not bring the message back.
        assertFalse(repo.saveMessage(message("m2", now.plusSeconds(60))))
        assertEquals("deleted", stored("m2")!!.getString("status"))
    }

    @Test
    fun flushOutboxBlocksOnDefinitiveStatusAndStopsOnOthers() = runBlocking {
        // Synchronized because the dispatcher runs on the mock server's thread while the test
        // reads the list.
        val posted = mutableListOf<String>()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                val body = when {
                    // Minimal bodies for the other endpoints syncOnce may request, so the run
                    // reaches the outbox.
                    path == "/api/v1/companion/state" -> """{"cursor":0,"state":{},"plans":[],"experience_watermark_ms":0}"""
                    path.startsWith("/api/v1/observations") -> """{"observations":[],"next_before":null}"""
                    path.startsWith("/api/v1/sync?") -> """{"events":[],"has_more":false}"""
                    // Posting a draft: the reply depends on its content, giving 413 with a detail,
                    // a bare 500, or a user message echoing the client id as "s-<id>".
                    path == "/api/v1/conversations/c1/messages" -> {
                        val sent = JSONObject(request.body.readUtf8())
                        synchronized(posted) { posted += sent.getString("content") }
                        when (sent.getString("content")) {
                            "too long" -> return MockResponse().setResponseCode(413).setBody("""{"detail":"内容太长"}""")
                            "server down" -> return MockResponse().setResponseCode(500)
                            else -> sent.getString("client_message_id").let { message("s-$it", now, "role" to "user", "client_message_id" to it) }.toString()
                        }
                    }
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(body)
            }
        }
        server.start()
        try {
            // Points the repository at the mock server and gives it tokens, so its requests go out
            // as a paired device.
            repo.settings.server = ApiClient.validateServer(server.url("/").toString())
            repo.settings.saveTokens(JSONObject().put("access_token", "access").put("refresh_token", "refresh").put("device_id", "phone").put("expires_in", 3600))
            // Seeds metadata marking the repository initialized with c1 as its primary
            // conversation.
            repo.dao.saveMetadata(Metadata("initialized", "1"))
            repo.dao.saveMetadata(Metadata("primary-conversation", "c1"))
            // createdAt 1 to 4 sets the order in which the outbox sends these drafts.
            draft("d1", "c1", 1, "too long")
            draft("d2", "c1", 2, "hello")
            draft("d3", "c1", 3, "server down")
            draft("d4", "c1", 4, "later")
            repo.syncOnce()
            // 413 blocks its draft with the server's reason and the queue goes on; 500 stops it.
            assertEquals(listOf("too long", "hello", "server down"), posted)
            val blocked = repo.dao.pendingById("d1")!!
            assertTrue(blocked.blocked)
            // The error column is sealed; opened, it holds the detail from the 413 body.
            assertEquals("内容太长", repo.cipher.open(blocked.error))
            assertNull(repo.dao.pendingById("d2"))
            assertNotNull(repo.dao.acknowledged("d2"))
            val failed = repo.dao.pendingById("d3")!!
            assertFalse(failed.blocked)
            // With no body, the error recorded for the 500 is its status line.
            assertEquals("HTTP 500", repo.cipher.open(failed.error))
            val queued = repo.dao.pendingById("d4")!!
            assertFalse(queued.blocked)
            assertEquals("", queued.error)
            // Only d3 and d4 remain to send; blocked d1 is left out and d2 was acknowledged.
            assertEquals(listOf("d3", "d4"), repo.dao.outgoing().map { it.id })
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun historyRevisedBlocksEarlierDraftsOfItsConversationsAndKeepsThem() = runBlocking {
        draft("early", "c1", 100, "去海边")
        draft("after", "c1", 300, "明天见")
        draft("elsewhere", "c2", 100, "别处")
        val revised = JSONObject().put("conversation_ids", JSONArray(listOf("c1"))).put("at", 200)
        repo.applyEvents(listOf(event(1, "history.revised", revised)))
        val early = repo.dao.pendingById("early")!!
        assertTrue(early.blocked)
        // The notice is the draft's error; its payload stays the draft.
        val notice = repo.cipher.open(early.error)
        assertTrue(notice.isNotBlank())
        assertEquals("去海边", JSONObject(repo.cipher.open(early.payload)).getString("content"))
        listOf("after", "elsewhere").forEach {
            val untouched = repo.dao.pendingById(it)!!
            assertFalse(it, untouched.blocked)
            assertEquals(it, "", untouched.error)
        }
        // The message list still shows it, as a failed local message with the notice.
        val shown = repo.mainMessages.first().single { it.id == "early" }
        // The blocked draft shows as local_failed carrying its own content and the notice as its
        // error.
        assertEquals(listOf("local_failed", "去海边", notice), listOf(shown.status, shown.content, shown.error))
        assertEquals("pending", repo.mainMessages.first().single { it.id == "after" }.status)
    }

    /**
     * Defaults first, then each pair in fields is put in turn, replacing any default of the same
     * name.
     */
    private fun message(id: String, updatedAt: Instant, vararg fields: Pair<String, Any>) = JSONObject()
        .put("id", id).put("conversation_id", "c1").put("seq", 1).put("role", "assistant")
        .put("status", "completed").put("content", "text $id")
        .put("created_at", now.toString()).put("updated_at", updatedAt.toString())
        .apply { fields.forEach { (name, value) -> put(name, value) } }

    private fun event(seq: Long, type: String, payload: JSONObject) =
        JSONObject().put("delivery_seq", seq).put("type", type).put("payload", payload)

    /**
     * Null when no row exists; otherwise the row's payload opened and parsed back to JSON.
     */
    private suspend fun stored(id: String) = repo.dao.message(id)?.let { JSONObject(repo.cipher.open(it.payload)) }

    /**
     * A draft row whose sealed payload is JSON holding only content.
     */
    private suspend fun draft(id: String, conversation: String, createdAt: Long, content: String) = repo.dao.savePending(
        PendingMessage(id, conversation, createdAt, repo.cipher.seal(JSONObject().put("content", content).toString())),
    )
}
