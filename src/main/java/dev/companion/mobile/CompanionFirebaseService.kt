/*
 * Handles Firebase push events once the device is paired: a refreshed token is uploaded in the
 * background, and an incoming message schedules a sync and shows a generic notification only while
 * the app is not in the foreground.
 */
package dev.companion.mobile

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import org.json.JSONObject

class CompanionFirebaseService : FirebaseMessagingService() {
    /**
     * Looked up on each access, so the application object must be a CompanionApp.
     */
    private val repository: ChatRepository
        get() = (application as CompanionApp).repository

    override fun onNewToken(token: String) {
        if (!repository.settings.paired) return
        repository.scope.launch {
            // Upload errors are swallowed
            runCatching {
                repository.api.json("PUT", "/api/v1/devices/push-token", JSONObject().put("token", token))
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!repository.settings.paired) return
        repository.scheduleSync()
        if (!repository.foreground) {
            // Missing ids fall back to the Firebase message id or empty, and an unparsable sent_at
            // falls back to the Firebase send time.
            Notifications.message(
                this,
                message.data["conversation_id"].orEmpty(),
                message.data["message_id"] ?: message.messageId.orEmpty(),
                "收到一条新消息，打开应用查看。",
                message.data["sent_at"]?.toLongOrNull() ?: message.sentTime,
            )
        }
    }
}
