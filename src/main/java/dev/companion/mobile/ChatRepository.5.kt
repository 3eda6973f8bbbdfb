package dev.companion.mobile

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// Part of the ChatRepository class: the sync routine that fetches the server state and, on the
// first run, the snapshot, stores them locally and refreshes the flows.
// Members declared in other parts that this part uses, one signature per line:
// suspend fun applyRemoteState(state: JSONObject)
// suspend fun cacheExperience()
// suspend fun cacheTasks()
// suspend fun ensureHome(): String
// suspend fun flushOutbox()
// suspend fun clearCache()
// suspend fun pullEvents()
// suspend fun saveConversation(json: JSONObject)
// suspend fun saveMessage(json: JSONObject, ...), whose second parameter has a default
class ChatRepository(
    context: Context,
    private val settings: SecureSettings = SecureSettings(context),
    private val api: ApiClient,
) {
    private val database = ChatDatabase.get(context)
    val dao = database.dao()
    private val syncMutex = Mutex()

    @Volatile var experienceLoaded = false
        private set
    val observations = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val workJobs = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val workNotes = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val workTasks = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    @Volatile private var tasksLoaded = false
    val currentActivity = MutableStateFlow(JSONObject())

    suspend fun syncOnce() {
        // The lock makes overlapping callers wait instead of syncing twice. Returning early when
        // unpaired also releases it.
        syncMutex.withLock {
            if (!settings.paired) return
            api.refreshIfNeeded()
            val remote = api.json("GET", "/api/v1/companion/state")
            val remoteEpoch = remote.getJSONObject("state").optString("chat_epoch")
            // A blank epoch never clears the cache. The new epoch is saved only after clearCache
            // returns, so a failed clear is retried on the next sync.
            if (remoteEpoch.isNotBlank() && dao.metadata("chat-epoch")?.value != remoteEpoch) {
                clearCache()
                dao.saveMetadata(Metadata("chat-epoch", remoteEpoch))
            }
            // The "initialized" flag is written only as the last step of the snapshot transaction,
            // so a failed import repeats the full snapshot next time.
            val initialized = dao.metadata("initialized") != null
            if (initialized) {
                applyRemoteState(remote)
            } else {
                val snapshot = api.json("GET", "/api/v1/snapshot")
                database.withTransaction {
                    dao.clearConversations()
                    dao.clearMessages()
                    val conversations = snapshot.getJSONArray("conversations")
                    for (index in 0 until conversations.length()) saveConversation(conversations.getJSONObject(index))
                    val messages = snapshot.getJSONArray("messages")
                    for (index in 0 until messages.length()) saveMessage(messages.getJSONObject(index))
                    val notes = snapshot.optJSONArray("notes")
                    // associateBy keeps the last item for a duplicate id. getString throws if an
                    // item has no "id".
                    if (notes != null) workNotes.value = (0 until notes.length()).map { notes.getJSONObject(it) }.associateBy { it.getString("id") }
                    val jobs = snapshot.optJSONArray("agent_jobs")
                    if (jobs != null) workJobs.value = (0 until jobs.length()).map { jobs.getJSONObject(it) }.associateBy { it.getString("id") }
                    // A missing work_tasks or observations array empties its map. Missing notes or
                    // agent_jobs keep the current values.
                    val tasks = snapshot.optJSONArray("work_tasks") ?: JSONArray()
                    workTasks.value = (0 until tasks.length()).map { tasks.getJSONObject(it) }.associateBy { it.getString("id") }
                    tasksLoaded = true
                    cacheTasks()
                    currentActivity.value = snapshot.optJSONObject("activity") ?: JSONObject()
                    val observationItems = snapshot.optJSONArray("observations") ?: JSONArray()
                    observations.value = (0 until observationItems.length()).map { observationItems.getJSONObject(it) }.associateBy { it.getString("id") }
                    cacheExperience()
                    experienceLoaded = true
                    // getLong throws if "cursor" is absent, which aborts the transaction before
                    // "initialized" is saved.
                    dao.saveMetadata(Metadata("cursor", snapshot.getLong("cursor").toString()))
                    dao.saveMetadata(Metadata("initialized", "1"))
                }
                applyRemoteState(remote)
            }
            pullEvents()
            flushOutbox()
            val primary = dao.metadata("primary-conversation")?.value
            val remotePrimary = remote.nullableString("primary_conversation_id")
            // Because && binds first, this runs when no primary is stored, or when the server
            // names a different one. A null remote id never triggers it.
            if (primary == null || remotePrimary != null && remotePrimary != primary) ensureHome()
        }
    }

}
