package dev.companion.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notifications for replies and pushes, opening their conversation, and the push token. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppHarness() {
    @get:Rule val compose = rule

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun posted(text: String): Notification? =
        notifications().firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }

    @Test
    fun backgroundRepliesAndPushesNotifyAndOpenTheirConversation() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        waitForChat()
        // A second conversation: the app opens on the home one unless a notification names another.
        val topic = newConversation()
        waitFor("the new conversation shown") { has("新话题") }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)

        // Without preview a reply notifies without its text.
        server.addAssistantMessage(topic, "下班了吗？")
        waitFor("the hidden notification") { posted("收到一条新消息，打开应用查看。") != null }

        // A push schedules a sync and notifies.
        val push = Robolectric.buildService(CompanionFirebaseService::class.java).create().get()
        push.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("conversation_id", server.homeId)
            putString("message_id", "push-1")
        }))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("chat-outbox").get().size)
        waitFor("the push notification") { notifications().size == 2 }

        // With preview the reply's text is shown; tapping it opens the app on its conversation.
        app.repository.settings.notificationPreview = true // what the settings sheet's preview switch stores
        server.addAssistantMessage(topic, "晚饭吃什么？")
        waitFor("the preview notification") { posted("晚饭吃什么？") != null }
        val tap = shadowOf(posted("晚饭吃什么？")!!.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use { opened ->
            var model: ChatViewModel? = null
            opened.onActivity { model = it.model }
            waitFor("the notified conversation") { model!!.selectedId.value == topic }
        }

        // A new push token is sent to the paired server.
        push.onNewToken("token-after-pairing")
        waitFor("the token") { server.lastPushToken == "token-after-pairing" }
    }
}
