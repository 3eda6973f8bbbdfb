package dev.companion.mobile

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live sync over the event socket, the polling fallback, the token refresh (also on a quiet socket) and a gap in the socket's events. */
@RunWith(RobolectricTestRunner::class)
class SyncTest : AppHarness() {
    @get:Rule val compose = rule

    // Tokens that live under the app's one-minute refresh margin, so every sync refreshes first.
    init { server.accessTtlSeconds = 30 }

    @Test
    fun socketDeliversPollingTakesOverAndExpiredTokenIsRefreshed() {
        waitForChat()
        waitFor("the connected status") { vm.connection.value == "已连接" }
        rule.onNodeWithContentDescription("已连接", useUnmergedTree = true).assertExists()
        // Delivered by the socket: no poll ran meanwhile (a poll falling due in that moment leaves the round open).
        val bySocket = (1..3).any { round ->
            val polls = server.count("GET /api/v1/sync")
            server.addAssistantMessage(text = "从事件通道来$round")
            waitFor("the socket's message") { has("从事件通道来$round") }
            polls == server.count("GET /api/v1/sync")
        }
        assertTrue("a message came with no poll", bySocket)

        // The access token runs out on the server; the next sync refreshes it before sending.
        val refreshes = server.count("POST /api/v1/auth/refresh")
        server.expireAccessTokens()
        say("还在吗")
        waitFor("the reply after the refresh") { has("你说的是“还在吗”。") }
        assertTrue(server.count("POST /api/v1/auth/refresh") > refreshes)

        // The server closes the event socket and refuses new ones: polling brings new messages, and once
        // the socket falls silent the loop reconnects, so the status leaves "已连接".
        server.closeEventSockets()
        val pollsBefore = server.count("GET /api/v1/sync")
        server.addAssistantMessage(text = "从轮询来")
        waitFor("the polled message", 20_000) { has("从轮询来") }
        assertTrue(server.count("GET /api/v1/sync") > pollsBefore)
        waitFor("the status to leave connected", 30_000) { vm.connection.value != "已连接" && hasTag("companion-state") }
    }

    @Test
    fun quietConnectionRefreshesItsTokenUnasked() {
        waitForChat()
        waitFor("the connected status") { vm.connection.value == "已连接" }
        val id = server.addAssistantMessage(text = "周末去爬山吧")
        waitFor("the message") { has("周末去爬山吧") }
        // The token runs out under the open socket; 15 s without a frame, the connection refreshes it
        // and reconnects, with no user action, so a later search is accepted.
        val opens = server.count("GET /api/v1/events")
        server.expireAccessTokens()
        waitFor("the refresh and reconnect") { server.count("GET /api/v1/events") > opens }
        rule.onNodeWithContentDescription("搜索").performClick()
        rule.onNodeWithTag("search-field").performTextInput("爬山")
        waitFor("the result") { hasTag("search-result-$id") }
    }

    @Test
    fun cursorGapOnTheSocketReconnectsAndCatchesUp() {
        waitForChat()
        waitFor("the connected status") { vm.connection.value == "已连接" }
        val statuses = Collections.synchronizedList(mutableListOf<String>())
        val connection = vm.connection
        app.repository.scope.launch(Dispatchers.Default) { connection.collect { statuses += it } }
        val opens = server.count("GET /api/v1/events")
        // An event the socket never carries: the next one arrives two past the last the app saw.
        synchronized(server) {
            val open = server.sockets.toMap()
            server.sockets.clear()
            server.addAssistantMessage(text = "漏掉的")
            server.sockets.putAll(open)
        }
        server.addAssistantMessage(text = "之后的")
        waitFor("the reconnect and catch-up") { server.count("GET /api/v1/events") > opens && has("漏掉的") && has("之后的") }
        waitFor("the connected status again") { vm.connection.value == "已连接" }
        assertFalse(statuses.toString(), "暂时离线 · 自动重连" in statuses)
    }
}
