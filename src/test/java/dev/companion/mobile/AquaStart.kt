package dev.companion.mobile

import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn -Pstart test`): the stand-in server, then MainActivity with its pairing link;
 * once the paired chat shows, the screen's texts go to standard output and a screenshot to
 * target/aqua-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AquaStart : AppHarness() {
    @get:Rule val compose = rule

    @Test
    fun start() {
        waitForChat()
        server.addAssistantMessage(text = "你好，我在。")
        waitFor("the companion's message") { has("你好，我在。") }
        rule.waitForIdle()
        val file = File("target/aqua-start.png")
        screenshot(file)
        println("Aqua on screen:")
        texts().forEach { println("  $it") }
        println("Screenshot: ${file.absolutePath}")
    }
}
