package dev.companion.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.room.withTransaction
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ChatRepository(private val context: Context) {
    @Volatile private var experienceLoaded = false
    private var foregroundInbox: Job? = null
    private var homeBefore: String? = null
    private var loop: Job? = null
    private var stateCursor = 0L
    @Volatile private var tasksLoaded = false
    private val database = ChatDatabase.get(context)
    val api = ApiClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val companionState = MutableStateFlow(JSONObject())
    private val scene = MutableStateFlow(JSONObject())
    private val primaryId = MutableStateFlow<String?>(null)
    private val currentActivity = MutableStateFlow(JSONObject())
    private val observations = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    private val lookRequests = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    private val rewrites = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    private val workJobs = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    private val workNotes = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    private val workTasks = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    private val speech = SpeechPlayer(context)
    private val music = RecordedMusic(context)
    private val replyPlans = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val dao = database.dao()
    private val images = File(context.filesDir, "images")


    /**
     * Cancels and awaits both background jobs before revoking, so neither can write fresh state
     * back after the caches are cleared.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        foregroundInbox?.cancelAndJoin()
        foregroundInbox = null
        loop?.cancelAndJoin(); loop = null
        // A failed revoke is ignored, so the local logout always completes, even offline.
        runCatching { api.json("POST", "/api/v1/devices/${settings.deviceId}/revoke") }
        settings.clear(); paired.value = false; connection.value = "尚未连接"; clearCache()
    }

    /**
     * Resets every in-memory cache and cursor to its empty starting value, so the next pairing
     * starts from scratch.
     */
    private suspend fun clearCache() {
        music.stop()
        speech.disconnect()
        companionState.value = JSONObject()
        replyPlans.value = emptyMap()
        stateCursor = 0
        scene.value = JSONObject()
        primaryId.value = null
        homeBefore = null
        workJobs.value = emptyMap()
        workNotes.value = emptyMap()
        workTasks.value = emptyMap()
        // Clearing the loaded flags makes tasks and experience data load again on next use instead
        // of trusting emptied maps.
        tasksLoaded = false
        currentActivity.value = JSONObject()
        observations.value = emptyMap()
        lookRequests.value = emptyMap()
        rewrites.value = emptyMap()
        experienceLoaded = false
        // All four tables are cleared in one transaction, so a failure never leaves messages
        // without their conversations or metadata.
        database.withTransaction {
            dao.clearMessages(); dao.clearConversations(); dao.clearPending(); dao.clearMetadata()
        }
        // listFiles() returns null when the folder does not exist, which skips the deletion.
        images.listFiles()?.forEach(File::delete)
        dismissMessageNotifications()
    }

    private fun dismissMessageNotifications() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Ongoing notifications are left in place.
        manager.activeNotifications
            .filter { it.notification.flags and Notification.FLAG_ONGOING_EVENT == 0 }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun scheduleSync() {
        // Retries double from a 15 second start: 15, 30, 60 seconds.
        val work = OneTimeWorkRequestBuilder<ChatSyncWorker>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS).build()
        // KEEP leaves an already queued or running outbox sync in place, so repeated calls never
        // stack duplicates.
        WorkManager.getInstance(context).enqueueUniqueWork("chat-outbox", ExistingWorkPolicy.KEEP, work)
    }

    fun registerFirebaseToken() {
        // Returns quietly when no Firebase app is initialised.
        if (FirebaseApp.getApps(context).isEmpty()) return
        // Upload failures are swallowed so a token error never cancels other work in this scope.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> scope.launch { runCatching { sendFirebaseToken(token) } } }
    }

}
