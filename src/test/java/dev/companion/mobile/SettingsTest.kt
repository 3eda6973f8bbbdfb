/*
 * Drives each settings tab through the compose rule of AppHarness the way its user would, then
 * checks both the texts on screen and what the fake server recorded (provider, identity, life,
 * contacts, devices, memories, voice). openSettings waits until the chat is connected and titled,
 * opens the sheet and selects a tab by index, and steps that save wait for vm.busy to clear before
 * the next tap. pick answers a document picker the screen launched, and backgroundWork reads the
 * unique periodic work that the keep-alive switch schedules or cancels. Device, WorkManager and
 * Firebase state are read through Robolectric shadows.
 */
package dev.companion.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Each settings tab as its user runs it, from the top bar's "设置". */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppHarness() {
    /**
     * Exposes the harness rule as a JUnit rule so the compose test machinery runs for each test.
     */
    @get:Rule val compose = rule

    private fun openSettings(tab: Int) {
        waitForChat()
        // The top bar is made again when its title arrives, which would drop a tap made meanwhile.
        waitFor("the connection and the title") { vm.connection.value == "已连接" && hasTag("conversation-title") }
        rule.onNodeWithContentDescription("设置").performClick()
        // The sheet counts as ready only once memoryConfig has loaded as well.
        waitFor("the settings sheet") { hasTag("settings-panel") && vm.memoryConfig.value != null }
        // Tab N is tagged settings-tab-N; scrolled to first because the tab row may not show every
        // tab.
        rule.onNodeWithTag("settings-tab-$tab").performScrollTo().performClick()
        // Waits until the tab reports itself selected, so later lookups find that tab's content.
        waitFor("tab $tab") { rule.onNodeWithTag("settings-tab-$tab").fetchSemanticsNode().config.getOrElse(SemanticsProperties.Selected) { false } }
    }

    // Buttons are disabled while a save is busy, so a step that saves is awaited to its end (!vm.busy).
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Answers the document picker the screen just launched with [uri], as the system picker would. */
    private fun pick(uri: Uri) {
        // Consumes the recorded launch and checks it is the open-document picker before answering
        // it.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * get() blocks until WorkManager returns the infos for the unique work name.
     */
    private fun backgroundWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("background-inbox").get()

    @Test
    fun modelProviderLoadsModelsPicksOneAndSaves() {
        openSettings(0)
        rule.onNodeWithText("OpenAI 兼容 API 地址").performTextInput("https://api.example.com")
        rule.onNodeWithText("API 密钥").performTextInput("sk-test")
        // Filling in the address and key is enough to fetch models; the fake server answers with
        // two.
        waitFor("the model list") { has("已获取 2 个模型") }
        rule.onNodeWithContentDescription("选择模型").performScrollTo().performClick()
        waitFor("the chooser") { has("example-vision") }
        rule.onNodeWithText("example-vision").performClick()
        click("保存模型设置")
        waitFor("the saved notice") { has("模型设置已保存") }
        assertEquals("https://api.example.com", server.provider.getString("base_url"))
        assertEquals("example-vision", server.provider.getString("model"))
        // Choosing example-vision is what leaves vision set on the saved provider.
        assertTrue(server.provider.getBoolean("vision") && server.provider.getBoolean("configured"))
    }

    @Test
    fun identitySavesNameTextsAndRefusesBlankName() {
        openSettings(1)
        // A name of only spaces is treated as blank, so the save button is disabled.
        rule.onNodeWithText("叫她的名字").performTextReplacement("  ")
        rule.onNodeWithText("保存统一身份").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("叫她的名字").performTextReplacement("小满")
        rule.onNodeWithTag("persona").performScrollTo().performTextReplacement("温柔，有耐心")
        rule.onNodeWithTag("system-instructions").performScrollTo().performTextReplacement("回答简洁")
        click("保存统一身份")
        waitFor("the saved notice") { has("全局人设与系统预设已保存") }
        assertEquals("小满", server.identity.getString("display_name"))
        assertEquals("温柔，有耐心", server.identity.getString("persona"))
        assertEquals("回答简洁", server.identity.getString("system_instructions"))
        // Closed, the sheet leaves the top bar, which now shows the new name.
        rule.onNodeWithContentDescription("关闭").performClick()
        waitFor("the companion's new name") { !hasTag("settings-panel") && has("小满") }
    }

    @Test
    fun appearanceWallpaperSealedDimFitAndClear() {
        openSettings(2)
        val photo = File(app.cacheDir, "wallpaper.jpg")
        // An 80 by 60 cyan bitmap written as a JPEG at quality 90, for the picker to return.
        photo.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        click("选择本地图片")
        pick(Uri.fromFile(photo))
        // A freshly set wallpaper shows the default dim of 28%.
        waitFor("the wallpaper") { has("聊天壁纸已设置") && has("壁纸压暗：28%") && !vm.busy.value }
        val stored = File(app.filesDir, "wallpaper.enc").readBytes()
        // The file on disk is sealed, so it does not begin with the picked image's first two
        // bytes, while openBytes restores them.
        assertFalse(stored.take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), app.repository.cipher.openBytes(stored).copyOf(2))
        // A progress of 0.5 is shown as 50%.
        rule.onNodeWithTag("wallpaper-dim").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        waitFor("the dim") { has("壁纸压暗：50%") }
        click("完整显示壁纸")
        rule.onNodeWithText("完整显示壁纸").assertIsOn()
        assertTrue(vm.appearance.state.value.fit)
        click("删除壁纸")
        // Clearing the wallpaper also removes the dim control from the sheet.
        waitFor("the cleared wallpaper") { vm.appearance.state.value.wallpaper == null && !has("壁纸压暗") }
        assertFalse(File(app.filesDir, "wallpaper.enc").exists())
    }

    @Test
    fun lifeRhythmSavedActivitySetContactPlannedAndCancelled() {
        // Tab 3 holds the chat rhythm, activity and contact planning.
        openSettings(3)
        waitFor("the life panel") { hasTag("life-panel") }
        click("温和主动")
        rule.onNodeWithTag("save-life").performScrollTo().performClick()
        waitFor("the saved notice") { has("聊天节奏已保存") && !vm.busy.value }
        assertTrue(server.life.getBoolean("proactive_enabled"))

        click("阅读")
        rule.onNodeWithTag("apply-activity").performScrollTo().performClick()
        waitFor("the new status") { has("当前状态 · 阅读") && has("活动状态已更新") && !vm.busy.value }
        // Choosing 阅读 is stored on the server as the activity "reading".
        assertEquals("reading", server.state.getString("activity"))

        rule.onNodeWithText("话题").performScrollTo().performTextInput("周末去哪儿")
        click("安排联系")
        waitFor("the planned contact") { has("联系计划已保存") && has("取消预约") && !vm.busy.value }
        // A contact planned from settings is attached to the home conversation.
        assertEquals(server.homeId, server.contacts.values.single().getString("conversation_id"))
        click("取消预约")
        waitFor("the cancelled contact") { has("联系计划已取消") && !has("取消预约") }
        assertTrue(server.contacts.isEmpty())
    }

    @Test
    fun notificationsKeepAlivePreviewAndFirebaseConfig() {
        openSettings(4)
        // Pairing started the service and scheduled the work (keep-alive is on by default).
        shadowOf(app).clearStartedServices()
        click("常驻消息连接")
        rule.onNodeWithText("常驻消息连接").assertIsOff()
        assertEquals(MessageConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Turning keep-alive off stops the connection service and cancels every background work
        // entry.
        assertTrue(backgroundWork().all { it.state == WorkInfo.State.CANCELLED })
        assertFalse(app.repository.settings.keepAlive)

        click("常驻消息连接")
        val started = shadowOf(app).nextStartedService
        assertEquals(MessageConnectionService::class.java.name, started.component!!.className)
        // The host runs the service the app asked for; it schedules the periodic sync.
        Robolectric.buildService(MessageConnectionService::class.java, started).create().startCommand(0, 1)
        assertEquals(WorkInfo.State.ENQUEUED, backgroundWork().single { !it.state.isFinished }.state)
        assertTrue(app.repository.settings.keepAlive)

        val preview = app.repository.settings.notificationPreview
        click("通知显示内容")
        // Read through a new SecureSettings over the same cipher, so the toggled value is checked
        // as persisted.
        assertEquals(!preview, SecureSettings(app, app.repository.cipher).notificationPreview)
        click("后台电池设置")
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(app).nextStartedActivity.action)
        click("打开应用设置")
        assertEquals("package:${app.packageName}", shadowOf(app).nextStartedActivity.dataString)

        // Writes a Firebase client config whose only client names the given package.
        fun config(packageName: String) = File(app.cacheDir, "$packageName.json").apply {
            writeText(
                JSONObject().put("project_info", JSONObject().put("project_id", "aqua-test").put("project_number", "1234567890"))
                    .put("client", JSONArray().put(JSONObject()
                        .put("client_info", JSONObject().put("mobilesdk_app_id", "1:1234567890:android:abc123")
                            .put("android_client_info", JSONObject().put("package_name", packageName)))
                        .put("api_key", JSONArray().put(JSONObject().put("current_key", "AIzaTestKey"))))).toString(),
            )
        }
        try {
            click("导入 Firebase 配置")
            pick(Uri.fromFile(config("com.example.other")))
            // A config for another package is refused and no FirebaseApp is created.
            waitFor("the refusal") { has("配置中的 Android 包名需要为 ${app.packageName}") }
            assertTrue(FirebaseApp.getApps(app).isEmpty())
            click("导入 Firebase 配置")
            pick(Uri.fromFile(config(app.packageName)))
            waitFor("the imported config") { has("手机端 Firebase 已配置") && has("手机端已配置") }
            assertEquals("aqua-test", FirebaseApp.getInstance().options.projectId)
        } finally {
            // Deleted whatever the outcome, so no FirebaseApp is left for later tests.
            FirebaseApp.getApps(app).forEach { it.delete() }
        }
    }

    @Test
    fun devicesListedAndOneRevoked() {
        // The app must be paired first, so the pairing code the second device uses is accepted.
        waitForChat()
        // A second device pairs with the same server, as another phone would.
        val other = OkHttpClient().newCall(
            Request.Builder().url(server.url + "/api/v1/pair")
                .post(JSONObject().put("code", server.pairingCode).put("device_name", "旧平板").toString().toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute().use { JSONObject(it.body!!.string()).getString("device_id") }
        openSettings(5)
        // This phone's row carries the " · 当前设备" suffix.
        waitFor("both devices") { has("旧平板") && has(" · 当前设备") }
        // onNodeWithText needs a single match, so exactly one 撤销 button is expected, on the other
        // device's row.
        click("撤销")
        rule.onNodeWithText("确定撤销").performClick()
        waitFor("the revocation") { has("设备已撤销") && !has("旧平板") }
        assertTrue(server.devices.getValue(other).getBoolean("revoked"))
        // Revoking the other device leaves this one active.
        assertFalse(server.devices.getValue(app.repository.settings.deviceId).getBoolean("revoked"))
    }

    @Test
    fun connectionDetailsThenDisconnectReturnsToPairing() {
        openSettings(6)
        val device = app.repository.settings.deviceId
        waitFor("the details") { has("服务器：${server.url}") && has("设备 ID：$device") && has("连接状态：已连接") }
        click("断开连接")
        // Disconnecting takes a confirmation before it acts.
        rule.onNodeWithText("断开").performClick()
        waitFor("the pairing screen") { hasTag("pair-button") }
        assertTrue(server.devices.getValue(device).getBoolean("revoked"))
        assertFalse(app.repository.settings.paired)
        // Back on pairing, the phone is unpaired and no conversation stays selected.
        assertNull(vm.selectedId.value)
    }

    @Test
    fun memoriesListedAutomaticRetryEditMergeDiscardDeleteAndSources() {
        waitForChat()
        server.addAssistantMessage(text = "周六去海边走走吧")
        server.addAssistantMessage(text = "那天的日落很好看")
        val walk = server.seedMemory("海边散步", "周六一起去海边散步", "story", listOf("海边"))
        val sunset = server.seedMemory("海边日落", "一起看了日落", "story", listOf("海边", "日落"))
        val cat = server.seedMemory("喜欢猫", "喜欢橘猫", "preference", listOf("猫"))
        // Two segments that failed to become memories, shown as "2 段未完成".
        server.seedFailedMemories(2)
        openSettings(7)
        waitFor("the memories") { has("共同的回忆 · 3 条") && has("海边散步") && has("2 段未完成") }
        // Taps the action with that description inside the card tagged with the memory's id, so
        // two cards' identical buttons are told apart.
        fun onCard(id: String, action: String) =
            rule.onNode(hasContentDescription(action) and hasAnyAncestor(hasTestTag("memory-$id"))).performScrollTo().performClick()

        rule.onNode(hasText("查看原话") and hasAnyAncestor(hasTestTag("memory-$walk"))).performScrollTo().performClick()
        waitFor("the quotes") { has("原话摘录") && has("周六去海边走走吧") }
        rule.onNodeWithText("来源消息").performClick()
        // The sources are fetched on demand; the wait ends only after the server saw that request
        // and the loading text is gone.
        waitFor("the source messages") { server.received("/api/v1/memories/$walk/sources") && has("那天的日落很好看") && !has("正在读取原文") }
        rule.onNodeWithText("关闭").performClick()

        click("自动整理记忆")
        waitFor("automatic off") { !server.memoryConfig.getBoolean("automatic") && !vm.busy.value }
        rule.onNodeWithText("自动整理记忆").assertIsOff()
        click("重试整理")
        // Retrying puts both failed segments back in the queue and hides the retry button.
        waitFor("the retried segments") { has("等待整理 2 段") && !has("重试整理") }

        onCard(walk, "编辑回忆")
        rule.onNodeWithText("标题").performTextReplacement("海边的约定")
        rule.onNodeWithText("保存修改").performClick()
        waitFor("the edited memory") { has("回忆已更新") && has("海边的约定") }
        assertEquals("海边的约定", server.memories.getValue(walk).getString("title"))

        onCard(walk, "保留并整理相似回忆")
        // Merging into the walk memory removes the similar sunset memory.
        waitFor("the merge") { has("共同的回忆 · 2 条") && !has("海边日落") }
        assertFalse(server.memories.containsKey(sunset))
        onCard(cat, "舍弃并学习")
        waitFor("the discard") { has("共同的回忆 · 1 条") && !has("喜欢猫") }
        onCard(walk, "删除回忆")
        rule.onNodeWithText("删除").performClick()
        // With every memory gone, the empty-list text appears.
        waitFor("the deletion") { has("这条回忆已删除") && has("还没有保存的回忆。") }
        assertTrue(server.memories.isEmpty())
    }

    @Test
    fun voiceSwitchSavedAndReflected() {
        openSettings(8)
        // The voice tab has a single toggleable node inside the panel.
        val voiceSwitch = rule.onNode(isToggleable() and hasAnyAncestor(hasTestTag("settings-panel")))
        voiceSwitch.assertIsOn().performClick()
        // The switch follows the server's answer, so it moves once the setting is saved there.
        waitFor("voice off") { !app.repository.voiceSettings.value.getBoolean("enabled") }
        // The switch moves only once the server has saved the change.
        assertFalse(server.voice.getBoolean("enabled"))
        voiceSwitch.assertIsOff().performClick()
        waitFor("voice on") { app.repository.voiceSettings.value.getBoolean("enabled") }
        assertTrue(server.voice.getBoolean("enabled"))
        voiceSwitch.assertIsOn()
    }
}
