package dev.companion.mobile

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: live sync over the event socket, the polling fallback and the token refresh. */
@RunWith(RobolectricTestRunner::class)
class SyncTest : AppHarness() {
    @get:Rule val compose = rule

    // Tokens that live under the app's one-minute refresh margin, so every sync refreshes first.
    init { server.accessTtlSeconds = 30 }

    private fun count(path: String) = server.requests.count { it.substringAfter(' ').startsWith(path) }

    @Test
    fun socketDeliversPollingTakesOverAndExpiredTokenIsRefreshed() {
        waitForChat()
        waitFor("the connected status") { vm.connection.value == "已连接" }
        rule.onNodeWithContentDescription("已连接", useUnmergedTree = true).assertExists()
        // Delivered by the socket: no poll ran meanwhile (a poll falling due in that moment leaves the round open).
        val bySocket = (1..3).any { round ->
            val polls = count("/api/v1/sync")
            server.addAssistantMessage(text = "从事件通道来$round")
            waitFor("the socket's message") { has("从事件通道来$round") }
            polls == count("/api/v1/sync")
        }
        assertTrue("a message came with no poll", bySocket)

        // The access token runs out on the server; the next sync refreshes it before sending.
        val refreshes = count("/api/v1/auth/refresh")
        server.expireAccessTokens()
        rule.onNodeWithTag("composer").performTextInput("还在吗")
        waitFor("the send button") { runCatching { rule.onNodeWithContentDescription("发送").assertIsEnabled() }.isSuccess }
        rule.onNodeWithContentDescription("发送").performClick()
        waitFor("the reply after the refresh") { has("你说的是“还在吗”。") }
        assertTrue(count("/api/v1/auth/refresh") > refreshes)

        // The server closes the event socket and refuses new ones: polling brings new messages, and once
        // the socket falls silent the loop reconnects, so the status leaves "已连接".
        server.closeEventSockets()
        val pollsBefore = count("/api/v1/sync")
        server.addAssistantMessage(text = "从轮询来")
        waitFor("the polled message", 20_000) { has("从轮询来") }
        assertTrue(count("/api/v1/sync") > pollsBefore)
        waitFor("the status to leave connected", 30_000) { vm.connection.value != "已连接" && hasTag("companion-state") }
    }
}
