package dev.companion.mobile

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The work sheet, task and note sheets, references and amend, and the companion's profile. */
@RunWith(RobolectricTestRunner::class)
class WorkTest : AppHarness() {
    @get:Rule val compose = rule

    /** Clicks the first enabled button [text] inside [within], once one is enabled (an action in flight disables them). */
    private fun tap(text: String, within: String) {
        val button = hasText(text) and hasClickAction() and isEnabled() and hasAnyAncestor(hasTestTag(within))
        waitFor("$text enabled") { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(button).onFirst().performScrollTo().performClick()
    }

    @Test
    fun workSheetTaskSheetNoteAndAmend() {
        waitForChat()
        // Some network latency, as on a phone, so the note sheet is drawn before its note answers (see ChatTest).
        server.latencyMs = 300
        say("帮我整理周报")
        waitFor("the reply") { has("你说的是“帮我整理周报”") }
        val task = server.seedWorkTask("整理周报")
        val note = server.seedNote("周报笔记", "# 周报笔记\n\n本周完成三件事")
        val job = server.seedAgentJob("note_export")
        waitFor("the references under the reply and the work status bar") { hasTag("task-$task") && hasTag("note-$note") && has("后台工作中 · 整理周报") }

        // The work sheet lists the note (which opens), the agent job, the usage of the reply and the task.
        rule.onNodeWithContentDescription("陪我一起").performClick()
        waitFor("the notes tab") { has("周报笔记", substring = false) }
        rule.onNodeWithText("周报笔记").performClick()
        waitFor("the note") { has("本周完成三件事") }
        Espresso.pressBack()
        waitFor("the note sheet to close") { !has("本周完成三件事") }
        rule.onNodeWithText("运行").performClick()
        waitFor("the job") { hasTag("job-$job") && has("写入 Typora 笔记") }
        rule.onNodeWithText("用量").performClick()
        waitFor("the usage") { has("chat · message") && has("1 次") }
        rule.onNodeWithText("任务").performClick()
        waitFor("the task row") { has("后台工作中", substring = false) }
        rule.onNode(hasText("整理周报") and hasClickAction() and !hasTestTag("task-$task")).performClick()

        // The task sheet stops and continues the task and sends a file action.
        waitFor("the task sheet") { hasTag("task-details") }
        tap("停止", "task-details")
        waitFor("the stopped task") { has("已按要求停止") }
        tap("继续检查", "task-details")
        waitFor("the continued task") { has("继续检查剩余工作") }
        // The file rows sit below the steps; the label under them scrolls the sheet (the button's own scroller is its row).
        rule.onNodeWithText("整理周报.png", useUnmergedTree = true).performScrollTo()
        tap("在电脑打开", "task-details")
        waitFor("the file action") { has("已请求在电脑打开 整理周报.md") }
        assertTrue(server.received("/api/v1/work-tasks/$task/files/text"))
        tap("收起", "task-details")
        waitFor("the task sheet to close") { !hasTag("task-details") }
        Espresso.pressBack()
        waitFor("the work sheet to close") { !has("笔记与工作") }

        // The note reference under the reply opens the note sheet.
        rule.onNodeWithTag("note-$note").performScrollTo().performClick()
        waitFor("the referenced note") { has("本周完成三件事") }
        Espresso.pressBack()
        waitFor("the note sheet to close") { !has("本周完成三件事") }

        // The task reference opens its sheet; amending there sends a message to the running task.
        rule.onNodeWithTag("task-$task").performScrollTo().performClick()
        waitFor("the task sheet again") { hasTag("task-details") }
        tap("补充要求", "task-details")
        waitFor("the amend row") { has("补充任务：整理周报") }
        say("顺便加上图表")
        waitFor("the amend on the task") { has("待处理补充 1") }
    }

    @Test
    fun nameInitialOpensProfile() {
        waitForChat()
        rule.onAllNodesWithText("小", substring = false).onFirst().performClick()
        waitFor("the profile") { hasTag("profile-sheet") && has("当前状态 · 看手机") }
        rule.onNode(hasText("小安") and hasAnyAncestor(hasTestTag("profile-sheet"))).assertExists()
    }
}
