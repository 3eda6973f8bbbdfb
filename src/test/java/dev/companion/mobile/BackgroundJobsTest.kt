/*
 * Tests the background sync worker and the kept-alive connection against the app's own repository,
 * pairing it by writing a server address and tokens into its settings. The worker test runs the
 * worker directly and maps server answers to work results. The connection test checks that a
 * service start and a periodic unique work follow only when keep-alive is on.
 */
package dev.companion.mobile

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background sync worker and the kept-alive connection, through CompanionApp's own repository. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app: CompanionApp = ApplicationProvider.getApplicationContext()
    private val settings get() = app.repository.settings

    init { initTestWorkManager() }

    /**
     * Cancelling the repository scope after each test stops coroutines that would outlive it.
     */
    @After
    fun stopRepository() = app.repository.scope.cancel()

    private fun pairWith(server: String) {
        settings.server = server
        settings.saveTokens(JSONObject().put("access_token", "a").put("refresh_token", "r").put("device_id", "d").put("expires_in", 3600))
    }

    @Test
    fun syncWorkerSucceedsUnpairedFailsOnRejectedTokenRetriesOtherwise() {
        // Each call builds a new worker and blocks until doWork returns.
        fun run() = runBlocking { TestListenableWorkerBuilder<ChatSyncWorker>(app).build().doWork() }
        // Before pairWith is called, the worker succeeds.
        assertEquals(Result.success(), run())
        // The codes are queued 401, 403, 500, in the same order as the failure, failure, retry
        // expected from the three runs below.
        MockWebServer().use { server ->
            listOf(401, 403, 500).forEach { server.enqueue(MockResponse().setResponseCode(it).setBody("""{"detail":"$it"}""")) }
            // trimEnd drops the trailing slash that url("") carries.
            pairWith(server.url("").toString().trimEnd('/'))
            assertEquals(Result.failure(), run())
            assertEquals(Result.failure(), run())
            assertEquals(Result.retry(), run())
        }
    }

    @Test
    fun keptAliveConnectionStartsServiceAndPeriodicSync() {
        // Port 9 refuses connections: the started connection loop only retries.
        pairWith("http://127.0.0.1:9")
        settings.keepAlive = false
        BackgroundConnection.start(app)
        assertNull(shadowOf(app).nextStartedService)

        settings.keepAlive = true
        BackgroundConnection.start(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(MessageConnectionService::class.java.name, started.component?.className)
        // single fails unless exactly one work item is under this unique name.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("background-inbox").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
        // The service is built from the very intent that was started, then run through create and
        // startCommand.
        val service = Robolectric.buildService(MessageConnectionService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
    }
}
