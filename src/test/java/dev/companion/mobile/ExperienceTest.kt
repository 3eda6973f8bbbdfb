package dev.companion.mobile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The experience bar and its sheet. */
@RunWith(RobolectricTestRunner::class)
class ExperienceTest : AppHarness() {
    @get:Rule val compose = rule

    // 61 observations made before the app pairs: the snapshot brings the newest 60, the oldest pages in.
    private val seen = List(61) { server.seedObservation("旧的观察 $it") }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun experienceBarEditsLooksPagesQuotesAndOpens() {
        waitForChat()
        rule.onNodeWithTag("experience-bar").performClick()
        waitFor("the sheet") { has("旧的观察 60") && has("现在看看") }

        // The current activity, edited and saved.
        rule.onNodeWithText("编辑活动").performClick()
        field("活动").performTextInput("一起写代码")
        field("说明").performTextInput("修一个按钮")
        rule.onNodeWithText("保存").performClick()
        waitFor("the saved activity") { has("修一个按钮") && has(hasTestTag("experience-bar") and hasAnyDescendant(hasText("一起写代码"))) }

        // The attention, saved; look-now then ends in an observation of it.
        rule.onNodeWithText("修改").performClick()
        field("目标").performTextInput("看按钮的颜色")
        rule.onNodeWithText("保存选择").performClick()
        waitFor("the saved attention") { has("修改") && has("看按钮的颜色") }
        // The answer to look-now arrives after the look's own completion event (a slow network); checked at the end.
        server.lookAnswerDelayMs = 500
        rule.onNodeWithTag("look-now").performClick()
        waitFor("the observation the look made") { has("已取得新的观察记录") && has("看了一眼：看按钮的颜色") }

        // Older observations page in ("加载更多" follows the observation rows, which are keyed by id). The 470dp
        // test screen leaves the list under the sheet's header no visible height, so its buttons are pressed
        // through their click action, as an accessibility service would.
        val list = rule.onNode(hasScrollToNodeAction() and !hasTestTag("message-list"))
        list.performScrollToIndex(vm.observations.value.size)
        rule.onNodeWithText("加载更多").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("the older page") { vm.observations.value.containsKey(seen[0]) }
        list.performScrollToKey(seen[0])
        assertTrue(hasTag("observation-${seen[0]}"))

        // An observation is quoted into the composer, and opened from there.
        list.performScrollToKey(seen[60])
        rule.onNode(hasText("引用") and hasAnyAncestor(hasTestTag("observation-${seen[60]}"))).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("the quote in the composer") { hasTag("quoted-${seen[60]}") && !has("现在看看") }
        rule.onNodeWithTag("quoted-${seen[60]}").performClick()
        waitFor("the opened observation") { hasTag("observation-detail") }
        assertTrue(has(hasText("旧的观察 60") and hasAnyAncestor(hasTestTag("observation-detail"))))
        // The late answer to look-now did not undo its completion.
        assertEquals("completed", app.repository.lookRequests.value.values.single().optString("status"))
    }
}
