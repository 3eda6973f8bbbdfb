package dev.companion.mobile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.companion.stub.StandInServer
import java.io.File
import kotlinx.coroutines.cancel
import org.junit.After

/**
 * Runs the app as its user does: the stand-in server on 127.0.0.1, then MainActivity (with
 * CompanionApp) launched by the host, with the pairing link as intent data when [linked].
 */
abstract class AppHarness(linked: Boolean = true) {
    val server = StandInServer().apply { start() }
    // A device starts WorkManager through the manifest's startup provider when the process starts;
    // Robolectric creates providers only on first use, so the test WorkManager stands in for it.
    init {
        initTestWorkManager()
        // The default view-model factory is a static singleton holding the Application it first saw;
        // a device runs each start in a new process, so it is cleared for this test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
    val rule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(Intent.ACTION_VIEW, if (linked) Uri.parse(server.pairingLink) else null,
                ApplicationProvider.getApplicationContext(), MainActivity::class.java),
        ),
    ) { scenarioRule -> var activity: MainActivity? = null; scenarioRule.scenario.onActivity { activity = it }; activity!! }

    val app: CompanionApp get() = ApplicationProvider.getApplicationContext()
    val vm: ChatViewModel get() = rule.activity.model

    @After
    fun stopServerAndApp() {
        app.repository.scope.cancel()
        server.shutdown()
    }

    fun has(matcher: SemanticsMatcher): Boolean = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun has(text: String, substring: Boolean = true): Boolean = has(hasText(text, substring = substring))

    fun hasTag(tag: String): Boolean = has(hasTestTag(tag))

    fun waitFor(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        try { rule.waitUntil(timeoutMs) { condition() } } catch (e: Throwable) { throw AssertionError("waited for $what; screen: ${texts()}", e) }
    }

    /** Waits until the paired chat shows, its home conversation loaded and the pairing done (its controls enabled). */
    fun waitForChat() = waitFor("the paired chat") { hasTag("composer") && vm.selectedId.value != null && !vm.busy.value }

    /** Types [text] into the composer and sends it; waits until the composer is cleared. */
    fun say(text: String) {
        if (text.isNotEmpty()) rule.onNodeWithTag("composer").performTextInput(text)
        // The button stays disabled while an action shows busy (adding an image, creating a conversation).
        waitFor("the send button") { runCatching { rule.onNodeWithContentDescription("发送").assertIsEnabled() }.isSuccess }
        rule.onNodeWithContentDescription("发送").performClick()
        waitFor("the draft to be queued") { rule.onNodeWithTag("composer").fetchSemanticsNode().config[EditableText].text.isEmpty() }
    }

    /** Creates a conversation from the conversation list; returns its id once it is selected. */
    fun newConversation(): String {
        rule.onNodeWithContentDescription("会话列表").performClick()
        rule.onNodeWithTag("new-conversation").performClick()
        waitFor("the new conversation") { vm.selectedId.value.let { it != null && it != server.homeId } }
        return vm.selectedId.value!!
    }

    /** Every text on screen, dialogs and sheets included, in drawing order. */
    fun texts(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true).texts()

    private fun SemanticsNodeInteractionCollection.texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
            node.children.forEach(::walk)
        }
        fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Draws the activity's window into a PNG file (captureToImage does not work here). */
    fun screenshot(file: File) {
        val view: View = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** A device starts WorkManager when the process starts; the test one runs its work at once. */
fun initTestWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    ApplicationProvider.getApplicationContext(),
    Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
)
