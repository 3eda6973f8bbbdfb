package dev.companion.mobile

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.GeneralSecurityException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The storage and server rules the app stands on: cipher, server address, API errors, tokens, DAO. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun cipherOpensOnlyWhatItsKeySealed() {
        val cipher = LocalCipher(context)
        val sealed = cipher.seal("晚安 token")
        assertNotEquals("晚安 token", sealed)
        // The key is kept, so a cipher built after a restart opens earlier text.
        assertEquals("晚安 token", LocalCipher(context).open(sealed))
        val bytes = byteArrayOf(1, 2, 3, 4)
        val sealedBytes = cipher.sealBytes(bytes)
        assertArrayEquals(bytes, cipher.openBytes(sealedBytes))
        sealedBytes[sealedBytes.size - 1] = (sealedBytes.last() + 1).toByte()
        assertThrows(GeneralSecurityException::class.java) { cipher.openBytes(sealedBytes) }
        // Without the stored key a new random key is made, and it cannot open the old text.
        context.noBackupFilesDir.listFiles()?.forEach { it.delete() }
        assertThrows(GeneralSecurityException::class.java) { LocalCipher(context).open(sealed) }
    }

    @Test
    fun validateServerAcceptsOnlyHttpServerAddresses() {
        assertEquals("https://chat.example:8443", ApiClient.validateServer(" https://chat.example:8443/ "))
        assertEquals("http://localhost:8080/base", ApiClient.validateServer("http://localhost:8080/base//"))
        listOf(
            "", "chat.example", "https://", "ftp://chat.example", "https://user:secret@chat.example",
            "https://chat.example/?code=1", "https://chat.example/#top",
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { ApiClient.validateServer(it) } }
    }

    @Test
    fun apiSendsBearerAndFailsWithServerMessage() = withServer { server, settings ->
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"detail":"配对码无效或已过期"}"""))
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>"))
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        val api = ApiClient(settings)
        val refused = assertThrows(ApiFailure::class.java) { runBlocking { api.pair(settings.server, "000000", "phone") } }
        assertEquals(403, refused.status)
        assertEquals("配对码无效或已过期", refused.message)
        val plain = assertThrows(ApiFailure::class.java) { runBlocking { api.json("GET", "/api/v1/home") } }
        assertEquals(502, plain.status)
        assertEquals("HTTP 502", plain.message)
        assertEquals(true, api.json("POST", "/api/v1/conversations/c1/respond-now").getBoolean("ok"))
        assertNull(server.takeRequest().getHeader("Authorization"))
        server.takeRequest()
        val posted = server.takeRequest()
        assertEquals("Bearer access-1", posted.getHeader("Authorization"))
        assertEquals("{}", posted.body.readUtf8())
    }

    @Test
    fun refreshRenewsTokensOnlyNearExpiry() = withServer { server, settings ->
        server.enqueue(MockResponse().setBody(tokens("access-2", 3600).toString()))
        val api = ApiClient(settings)
        settings.saveTokens(tokens("access-1", 30))
        api.refreshIfNeeded()
        val refresh = server.takeRequest()
        assertEquals("/api/v1/auth/refresh", refresh.path)
        assertEquals("refresh-access-1", JSONObject(refresh.body.readUtf8()).getString("refresh_token"))
        assertEquals("access-2", settings.accessToken)
        // An hour left: nothing is sent.
        api.refreshIfNeeded()
        assertEquals(1, server.requestCount)
    }

    @Test
    fun daoKeepsMessagesMetadataAndSendQueue() = runBlocking {
        val database = ChatDatabase.create(context)
        val dao = database.dao()
        dao.saveMessage(LocalMessage("m1", "c1", 3, "client-1", "sealed-1"))
        dao.saveMessage(LocalMessage("m1", "c1", 4, "client-1", "sealed-2"))
        assertEquals(LocalMessage("m1", "c1", 4, "client-1", "sealed-2"), dao.acknowledged("client-1"))
        assertEquals(1, dao.allMessages().size)
        dao.saveMetadata(Metadata("cursor", "7"))
        assertEquals("7", dao.metadata("cursor")?.value)
        dao.savePending(PendingMessage("p2", "c1", 200, "b"))
        dao.savePending(PendingMessage("p1", "c1", 100, "a"))
        dao.savePending(PendingMessage("p0", "c1", 50, "c", "error", blocked = true))
        // Blocked drafts stay visible but never enter the send queue, which runs oldest first.
        assertEquals(listOf("p1", "p2"), dao.outgoing().map { it.id })
        assertEquals(listOf("p0", "p1", "p2"), dao.pending("c1").first().map { it.id })
        database.close()
    }

    private fun tokens(access: String, expiresIn: Long) = JSONObject()
        .put("access_token", access).put("refresh_token", "refresh-$access")
        .put("device_id", "device-1").put("expires_in", expiresIn)

    private fun withServer(block: suspend (MockWebServer, SecureSettings) -> Unit) = runBlocking {
        val server = MockWebServer().apply { start() }
        try {
            val settings = SecureSettings(context, LocalCipher(context))
            settings.server = ApiClient.validateServer(server.url("/").toString())
            settings.saveTokens(tokens("access-1", 3600))
            block(server, settings)
        } finally {
            server.shutdown()
        }
    }
}
