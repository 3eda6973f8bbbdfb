package dev.companion.mobile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.cancel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The start while unpaired, pairing by typed code and by link, and the cached chat after a restart. */
@RunWith(RobolectricTestRunner::class)
class StartPairTest : AppHarness(linked = false) {
    @get:Rule val compose = rule

    private fun typePairing(code: String) {
        waitFor("the pairing screen") { hasTag("pair-button") }
        rule.onNodeWithTag("pair-server").performTextInput(server.url)
        rule.onNodeWithTag("pair-code").performTextInput(code)
        rule.onNodeWithTag("pair-button").performClick()
    }

    @Test
    fun unpairedStartPairsByTypedCodeAndRestartShowsCachedChat() {
        waitFor("the pairing screen") { hasTag("pair-button") }
        rule.onNodeWithTag("pair-button").assertIsNotEnabled()
        assertFalse(hasTag("composer"))
        typePairing(server.pairingCode)
        waitForChat()
        server.addAssistantMessage(text = "记得带伞")
        waitFor("the companion's message") { has("记得带伞") }

        // A restart with the server gone: the process ends, CompanionApp starts again, MainActivity launches.
        rule.activityRule.scenario.close()
        app.repository.scope.cancel()
        server.shutdown()
        app.onCreate()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("the cached chat") { hasTag("composer") && has("记得带伞") }
            assertFalse(hasTag("pair-button"))
        }
    }

    @Test
    fun wrongCodeShowsRefusalThenLinkPairs() {
        typePairing("000000")
        waitFor("the server's refusal") { has("配对码无效或已过期") }
        assertFalse(hasTag("composer"))
        // The link opened while the pairing screen shows reaches the running activity (singleTop).
        val launch = rule.activity.intent
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server.pairingLink))
        rule.runOnUiThread { ReflectionHelpers.callInstanceMethod<Unit>(rule.activity, "onNewIntent", ClassParameter.from(Intent::class.java, link)) }
        waitForChat()
        // ActivityScenario knows its activity by the launch intent, which onNewIntent replaced; restored for its close.
        rule.runOnUiThread { rule.activity.intent = launch }
        assertTrue(vm.selectedId.value == server.homeId)
        waitFor("the first sync and the home page") { server.received("/api/v1/snapshot") && server.received("/api/v1/home") }
    }
}
