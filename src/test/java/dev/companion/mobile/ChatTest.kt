package dev.companion.mobile

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import dev.companion.stub.deleteConversation
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The timeline, sending, the reply in progress and revising a message, all on the chat screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest : AppHarness() {
    @get:Rule val compose = rule

    private fun top(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    private fun message(text: String) = vm.messages.value.first { it.content == text }

    @Test
    fun timelineInOrderWithSeparatorPagesOlderAndHandlesFailedDraft() {
        waitForChat()
        server.addAssistantMessage(text = "第一条")
        server.addAssistantMessage(text = "第二条")
        waitFor("both messages") { has("第二条") }
        assertTrue(top("第一条") < top("第二条"))
        // Messages minutes apart share the one separator above the first.
        assertEquals(1, rule.onAllNodesWithTag("time-separator", useUnmergedTree = true).fetchSemanticsNodes().size)
        assertTrue(rule.onNodeWithTag("time-separator", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top < top("第一条"))

        // More than a page of history: "load older" asks for the page before the home page, and stops at the end.
        repeat(20) { server.addAssistantMessage(text = "旧消息$it") }
        waitFor("the newest") { has("旧消息19") }
        rule.onNodeWithTag("message-list").performScrollToIndex(0)
        rule.onNodeWithText("Load earlier messages").performClick()
        waitFor("the last page") { !has("Load earlier messages") }
        assertTrue(server.received("/api/v1/home/messages?before="))

        // A conversation deleted on another device while open here: the server refuses the draft.
        val gone = newConversation()
        synchronized(server) { server.deleteConversation(gone) }
        waitFor("the deletion") { vm.conversations.value.none { it.id == gone } }
        say("草稿")
        val post = "POST /api/v1/conversations/$gone/messages"
        waitFor("the refused draft") { has("重试") && has("放弃") }
        val posts = server.count(post)
        rule.onNodeWithText("重试").performClick()
        waitFor("the retry") { server.count(post) > posts }
        waitFor("the draft refused again") { has("放弃") }
        rule.onNodeWithText("放弃").performClick()
        waitFor("the discarded draft") { !has("草稿") }
    }

    @Test
    fun sendsTextImagesQuoteSongAndTogether() {
        waitForChat()
        rule.onNodeWithContentDescription("发送").assertIsNotEnabled()
        say("今天去海边")
        waitFor("the reply") { has("你说的是“今天去海边”。") }

        // Two picked images: the photo picker hands its Uri to vm.addImage, as its launcher does.
        val photo = File(app.cacheDir, "beach.jpg")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        repeat(2) { vm.addImage(Uri.fromFile(photo)) }
        waitFor("two picked images") { vm.selectedImages.value.size == 2 }
        say("看看照片")
        waitFor("the reply to the images") { has("看到了你发来的 2 张图片") }
        assertEquals(2, server.count("POST /api/v1/attachments"))
        waitFor("both images shown") { rule.onAllNodesWithContentDescription("消息图片", useUnmergedTree = true).fetchSemanticsNodes().size == 2 }

        // Two observations quoted; the one quoted by mistake is taken back from its chip's sheet, and
        // the other goes with the (blank) message.
        val (observation, mistaken) = listOf("你在看书", "你在发呆").map { text ->
            // Each is the newest when quoted, so it shows first in the sheet.
            val id = server.seedObservation(text)
            rule.onNodeWithTag("experience-bar").performClick()
            waitFor("the observation") { hasTag("observation-$id") }
            rule.onNode(hasText("引用") and hasAnyAncestor(hasTestTag("observation-$id")), useUnmergedTree = true).performScrollTo().performClick()
            waitFor("the quote chip") { hasTag("quoted-$id") && !has("现在看看") }
            id
        }
        rule.onNodeWithTag("quoted-$mistaken").performClick()
        waitFor("the quoted observation's sheet") { has("移出引用") }
        rule.onNode(hasText("移出引用") and hasAnyAncestor(hasTestTag("observation-detail"))).performClick()
        waitFor("the quote taken back") { !hasTag("quoted-$mistaken") && !hasTag("observation-detail") }
        say("")
        waitFor("the reply to the quote") { has("也对照了 1 条观察") }
        assertEquals(listOf(observation), vm.messages.value.last { it.observationIds.isNotEmpty() }.observationIds)

        rule.onNodeWithContentDescription("约歌").performClick()
        say(" 《晴天》 ")
        waitFor("the song order and its answer") { has("现场唱《晴天》", substring = false) && has("唱给你听：《晴天》") }

        rule.onNodeWithTag("view-together").performClick()
        say("一起散步")
        waitFor("the together reply") { has("（点点头）「你说的是“一起散步”。」") }
        assertEquals("together", message("一起散步").mode)
    }

    @Test
    fun replyProgressShowsPlanAndRespondNowAndCancelReachServer() {
        waitForChat()
        server.replyDelayMs = 600_000
        say("等你回复")
        waitFor("the plan label") { has("稍后回应 · ") }
        rule.onNodeWithText("让 TA 看看").performClick()
        waitFor("the reply now") { has("你说的是“等你回复”。") && !has("稍后回应") }
        assertTrue(server.received("/api/v1/conversations/${server.homeId}/respond-now"))

        say("算了")
        waitFor("the plan label") { has("稍后回应 · ") }
        rule.onNodeWithText("取消").performClick()
        waitFor("the cancelled reply") { !has("稍后回应") && message("算了").status == "cancelled" }
        assertTrue(server.received("/api/v1/messages/${message("算了").id}/cancel"))
        assertTrue(!has("你说的是“算了”。"))
    }

    @Test
    fun revisesEditRewriteDeleteThroughTheDialog() {
        waitForChat()
        // Some network latency, as on a phone, so each dialog is drawn before its preview answers: under the
        // compose test rule an effect resumes on the IO thread and would race the dialog's first composition.
        server.latencyMs = 300
        say("我想喝茶")
        waitFor("the reply") { has("你说的是“我想喝茶”。") }

        // Edit, first refused with a conflict, then confirmed again.
        rule.onNodeWithTag("message-${message("我想喝茶").id}").performTouchInput { longClick() }
        rule.onNodeWithTag("edit-message").performClick()
        waitFor("the preview") { hasTag("revision-content") && has("我想喝茶") }
        rule.onNodeWithTag("revision-content").performTextReplacement("我想喝咖啡")
        server.conflictNextRevision()
        rule.onNodeWithTag("confirm-revision").performClick()
        waitFor("the conflict notice") { has("对话有新变化，已更新影响范围。请检查后再次确认。") }
        rule.onNodeWithTag("confirm-revision").performClick()
        waitFor("the edited turn") { !hasTag("confirm-revision") && has("你说的是“我想喝咖啡”。") && !has("我想喝茶") }

        // Rewrite of the reply, and its status in the version history.
        rule.onNodeWithTag("message-${message("你说的是“我想喝咖啡”。").id}").performTouchInput { longClick() }
        rule.onNodeWithTag("regenerate-message").performClick()
        waitFor("the rewrite preview") { has("会按原来的意思重新组织这条回复") }
        rule.onNodeWithTag("confirm-revision").performClick()
        waitFor("the rewritten reply") { !hasTag("confirm-revision") && has("换个说法（1）：你说的是“我想喝咖啡”。") && has("版本历史") }
        rule.onNodeWithText("版本历史").performClick()
        waitFor("the rewrite status") { hasTag("version-history") && has("改写 · 已改写") }
        Espresso.pressBack()
        waitFor("the sheet closed") { !hasTag("version-history") }

        // Delete from the user's message on: both go.
        rule.onNodeWithTag("message-${message("我想喝咖啡").id}").performTouchInput { longClick() }
        rule.onNodeWithTag("delete-message").performClick()
        waitFor("the delete preview") { has("将清除 2 条") }
        rule.onNodeWithTag("confirm-revision").performClick()
        waitFor("the deleted turn") { !has("我想喝咖啡") }
    }
}
