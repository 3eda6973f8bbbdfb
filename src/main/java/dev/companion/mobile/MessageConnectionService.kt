/*
 * Runs a foreground service that keeps the paired message connection alive. Each start command
 * either tears everything down or promotes the service to foreground, asks the repository to
 * maintain the connection, schedules background work and starts one collector. That collector
 * re-posts the ongoing notification with every connection status. It runs on the main dispatcher
 * in a scope cancelled by onDestroy.
 */
package dev.companion.mobile

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MessageConnectionService : Service() {
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var observer: Job? = null
    private val repository get() = (application as CompanionApp).repository

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Shut down when asked to stop, or when not paired / keep-alive is off
        if (intent?.action == "STOP" || !repository.settings.paired || !repository.settings.keepAlive) {
            // Clearing keepAlive means any later sticky restart also stops at once.
            repository.settings.keepAlive = false
            WorkManager.getInstance(this).cancelUniqueWork("background-inbox")
            repository.onForeground(repository.foreground)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Android 14 and above require the explicit remote-messaging service type; both branches
        // use notification id 100, which the status updates below replace.
        if (Build.VERSION.SDK_INT >= 34) startForeground(100, Notifications.ongoing(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING) else startForeground(100, Notifications.ongoing(this))
        repository.maintainConnection()
        BackgroundConnection.schedule(this)
        // Guard keeps repeated start commands from launching duplicate collectors.
        if (observer == null) observer = serviceScope.launch {
            repository.connection.collect { status ->
                if (ContextCompat.checkSelfPermission(this@MessageConnectionService, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < 33) {
                    NotificationManagerCompat.from(this@MessageConnectionService).notify(100, Notifications.ongoing(this@MessageConnectionService, status))
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null
}
