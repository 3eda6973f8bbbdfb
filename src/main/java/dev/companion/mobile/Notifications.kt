/*
 * Builds and posts the app's system notifications on two channels: chat messages that alert, and a
 * quiet channel for the ongoing connection. createChannels must run before anything is posted,
 * because on Android 8 and later a notification on a channel that was never created is not shown.
 * Taps on both kinds of notification go through open back into MainActivity.
 */
package dev.companion.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// 系统通知与点按意图。
object Notifications {
    /**
     * Channel id used by message for chat notifications.
     */
    const val MESSAGES = "companion_messages"
    const val CONNECTION = "companion_connection"

    // 两个渠道：重要消息会主动提醒；后台收信保持低打扰。
    fun createChannels(context: Context) {
        val system = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists keeps the importance the user chose, so repeat
        // calls are harmless.
        system.createNotificationChannel(NotificationChannel(
            MESSAGES,
            "聊天消息",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "新回复与跨设备消息"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        })
        system.createNotificationChannel(NotificationChannel(
            CONNECTION,
            "消息连接",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "用户开启的持续连接状态"
            setShowBadge(false)
        })
    }

    /**
     * Each conversation gets its own request code from the hash of its id, so FLAG_UPDATE_CURRENT
     * does not overwrite another conversation's extra. A null id uses 0, opening the app without a
     * target.
     */
    fun open(context: Context, conversationId: String? = null): PendingIntent {
        // 通知直接进入具体会话。
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ).putExtra("conversation_id", conversationId)
        return PendingIntent.getActivity(
            context,
            conversationId?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun ongoing(context: Context, status: String = "正在连接"): Notification {
        // 服务通知永远带暂停动作。
        val stopIntent = PendingIntent.getService(
            context,
            1,
            Intent(context, MessageConnectionService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A tap opens the app without a conversation id, and setOngoing keeps the notification
        // from being swiped away while connected.
        return NotificationCompat.Builder(context, CONNECTION)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Aqua 消息连接")
            .setContentText("$status · 后台收信已开启")
            .setContentIntent(open(context))
            .setOngoing(true)
            .setSilent(true)
            .addAction(0, "暂停连接", stopIntent)
            .build()
    }

    fun message(
        context: Context,
        conversationId: String,
        messageId: String,
        body: String,
        sentAt: Long = System.currentTimeMillis(),
        name: String = "小安",
    ) {
        // 未授予通知权限时不发送。
        if (
            Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that posting
            // goes ahead unchecked.
            return
        }
        // sentAt sets both the shown time and silence. A message sent three minutes ago is 180,000
        // ms old, which is over 120,000, so it arrives without sound.
        val notification = NotificationCompat.Builder(context, MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(name)
            .setContentText(body)
            .setAutoCancel(true)
            .setWhen(sentAt)
            .setShowWhen(true)
            // 超过两分钟的旧消息静默投递。
            .setSilent(System.currentTimeMillis() - sentAt > 120_000L)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(open(context, conversationId))
            .setGroup("companion_messages")
            .build()
        // The id comes from messageId, so posting the same message again replaces its
        // notification, and setOnlyAlertOnce keeps the update from alerting again.
        NotificationManagerCompat.from(context).notify(messageId.hashCode(), notification)
    }
}
