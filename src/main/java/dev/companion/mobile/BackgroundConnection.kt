/*
 * Starts background message delivery only when settings show the app is paired and keep-alive is
 * on. start launches MessageConnectionService in the foreground, then schedule queues
 * ChatSyncWorker under a unique name. Both read the repository from CompanionApp.
 */
package dev.companion.mobile

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object BackgroundConnection {
    fun start(context: Context) {
        val repository = (context.applicationContext as CompanionApp).repository
        if (repository.settings.paired && repository.settings.keepAlive) {
            // A refused start is reported through the connection value, and the worker is still
            // scheduled.
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, MessageConnectionService::class.java))
            }.onFailure { repository.connection.value = "后台连接未启动，请打开应用检查提醒设置" }
            schedule(context)
        }
    }

    fun schedule(context: Context) {
        val repository = (context.applicationContext as CompanionApp).repository
        if (!repository.settings.keepAlive || !repository.settings.paired) return
        val request = PeriodicWorkRequest.Builder(ChatSyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // KEEP leaves an existing request under this name untouched, so repeated calls don't reset
        // its timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "background-inbox",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
