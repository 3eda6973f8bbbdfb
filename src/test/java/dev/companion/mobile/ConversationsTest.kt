/*
 * Drives search and the conversation list through the UI against the test server, checking both
 * the view model's state and what is on screen. The search test enters a query, waits for a result
 * tagged with the message id, then clears the field. The list test creates, selects, renames and
 * deletes a conversation, opening the list from its top-bar button before each step.
 */
package dev.companion.mobile

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Searching messages, and the conversation list with the top-bar title. */
@RunWith(RobolectricTestRunner::class)
class ConversationsTest : AppHarness() {
    @get:Rule val compose = rule

    /**
     * Null when nothing is selected or the selected id is not in the list.
     */
    private fun title() = vm.conversations.value.firstOrNull { it.id == vm.selectedId.value }?.title
    /**
     * hasText here matches the whole text, and only on the node tagged as the title.
     */
    private fun shownTitle(text: String) = has(hasTestTag("conversation-title") and hasText(text))

    /**
     * Every row carries the same labels, so the button is found by its text under the row tagged
     * with this id.
     */
    private fun rowButton(id: String, label: String) =
        rule.onNode(hasText(label) and hasAnyAncestor(hasTestTag("conversation-$id")), useUnmergedTree = true)

    @Test
    fun searchFindsStoredMessageAndBlankQueryClears() {
        waitForChat()
        val id = server.addAssistantMessage(text = "周末去爬山吧")
        waitFor("the message") { has("周末去爬山吧") }
        rule.onNodeWithContentDescription("搜索").performClick()
        rule.onNodeWithTag("search-field").performTextInput("爬山")
        waitFor("the result") { hasTag("search-result-$id") }
        // An empty field is a blank query, which must drop the earlier result.
        rule.onNodeWithTag("search-field").performTextClearance()
        waitFor("no results") { !hasTag("search-result-$id") }
    }

    @Test
    fun conversationsCreateSelectRenameDelete() {
        waitForChat()
        waitFor("the home title") { shownTitle("小安") }
        val created = newConversation()
        waitFor("the new conversation's title") { title() == "新话题" && shownTitle("新话题") }

        rule.onNodeWithContentDescription("会话列表").performClick()
        waitFor("both in the list") { hasTag("conversation-$created") && hasTag("conversation-${server.homeId}") }
        rule.onNodeWithTag("conversation-${server.homeId}").performClick()
        // Choosing a row also closes the list, so its tag must be gone.
        waitFor("home selected") { vm.selectedId.value == server.homeId && shownTitle("小安") && !hasTag("conversation-list") }

        rule.onNodeWithContentDescription("会话列表").performClick()
        rowButton(created, "重命名").performClick()
        rule.onNodeWithTag("rename-field").performTextReplacement("旅行计划")
        rule.onNodeWithTag("rename-confirm").performClick()
        waitFor("the renamed row") { has("旅行计划") }
        rule.onNodeWithTag("conversation-$created").performClick()
        waitFor("the renamed title") { vm.selectedId.value == created && shownTitle("旅行计划") }

        rule.onNodeWithContentDescription("会话列表").performClick()
        rowButton(created, "删除").performClick()
        waitFor("the row gone") { !hasTag("conversation-$created") && vm.conversations.value.none { it.id == created } }
        // Checks any request to the path and, separately, the exact DELETE request line.
        assertTrue(server.received("/api/v1/conversations/$created") && server.requests.contains("DELETE /api/v1/conversations/$created"))
    }
}
