package dev.companion.mobile

import android.net.Uri
import androidx.room.withTransaction
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ChatRepository {

    @Volatile
    private var experienceLoaded = false
    private val database: ChatDatabase
    private val cipher: LocalCipher
    val api: ApiClient
    private val scope: CoroutineScope
    private val scene: MutableStateFlow<JSONObject>
    val currentActivity: MutableStateFlow<JSONObject>
    val observations: MutableStateFlow<Map<String, JSONObject>>
    val lookRequests: MutableStateFlow<Map<String, JSONObject>>
    private val workTasks: MutableStateFlow<Map<String, JSONObject>>
    private val voiceSettings: MutableStateFlow<JSONObject>
    private val speech: SpeechPlayer
    private val dao: ChatDao
    private val inboxMutex: Mutex

    private suspend fun pullEvents() {
        // Holding the mutex keeps two pulls from reading the same cursor and applying the same
        // page twice.
        inboxMutex.withLock {
            // Page through the server events until it reports no more.
            while (true) {
                // The cursor is reread from the database on every pass, and a missing cursor
                // starts from "0".
                val after = dao.metadata("cursor")?.value ?: "0"
                val response = api.json("GET", "/api/v1/sync?after=$after")
                val events = response.getJSONArray("events")
                // Cancellation is checked after the network call, so a cancelled pull applies no
                // further page.
                coroutineContext.ensureActive()
                applyEvents((0 until events.length()).map(events::getJSONObject))
                if (!response.optBoolean("has_more")) break
            }
        }
    }

    suspend fun refreshState() {
        applyRemoteState(api.json("GET", "/api/v1/companion/state"))
    }

    private suspend fun applyRemoteState(state: JSONObject) {
        voiceSettings.value = state.optJSONObject("voice") ?: JSONObject()
        speech.sync()
        database.withTransaction {
            // A missing revision reads as 0, and an equal revision still replaces the scene.
            state.optJSONObject("assistant")?.let { if (it.optInt("revision") >= this@ChatRepository.scene.value.optInt("revision")) this@ChatRepository.scene.value = it }
            state.optJSONObject("curiosity")?.let { curiosity ->
                dao.saveMetadata(Metadata("curiosity", curiosity.toString()))
            }
            state.optJSONObject("reflection")?.let { reflection ->
                dao.saveMetadata(Metadata("reflection", reflection.toString()))
            }
            // getDouble throws when the watermark is absent, which rolls back the curiosity and
            // reflection saves, though voice settings were already replaced.
            dao.saveMetadata(Metadata("watermark_ms", state.getDouble("experience_watermark_ms").toString()))
        }
        // The first observation page loads only once; later state refreshes skip it.
        if (!experienceLoaded) loadObservations()
    }

    private suspend fun cacheExperience() {
        // observed_from is compared as a string, and only the 60 greatest are cached.
        val trail = observations.value.values.sortedByDescending { it.optString("observed_from") }
            .take(60)
        dao.saveMetadata(Metadata(
            "experience-state",
            cipher.seal(JSONObject()
                .put("activity", currentActivity.value)
                .put("observations", JSONArray(trail))
                .toString())
        ))
    }

    private suspend fun cacheTasks() {
        val array = JSONArray()
        workTasks.value.values.forEach(array::put)
        dao.saveMetadata(Metadata("work-tasks", cipher.seal(array.toString())))
    }

    suspend fun loadObservations(before: String? = null): Boolean = withContext(Dispatchers.IO) {
        // With before = null the request is "observations?limit=60"; a cursor is URI-encoded and
        // followed by "&".
        val query = before?.let { "before=${Uri.encode(it)}&" }.orEmpty()
        val response = api.json("GET", "/api/v1/observations?${query}limit=60")
        val page = response.getJSONArray("observations")
        val loaded = buildMap<String, JSONObject> {
            repeat(page.length()) {
                val item = page.getJSONObject(it)
                put(item.getString("id"), item)
            }
        }
        // Cancellation is checked before merging, so a cancelled load publishes nothing.
        coroutineContext.ensureActive()
        // Entries with an existing id are replaced by the new page.
        observations.update { it + loaded }
        experienceLoaded = true
        cacheExperience()
        // True while the server returns a non-null next_before, meaning more pages exist.
        response.isNull("next_before").not()
    }

    suspend fun loadObservation(id: String) = withContext(Dispatchers.IO) {
        val item = api.json("GET", "/api/v1/observations/$id")
        observations.update { it + (id to item) }
        cacheExperience()
    }

    suspend fun lookNow() = withContext(Dispatchers.IO) {
        val body = JSONObject().put("request_id", UUID.randomUUID().toString())
        val response = api.json("POST", "/api/v1/vision/look-now", body)
        lookRequests.update { it + (response.getString("request_id") to response) }
    }

    /**
     * Publishes the current activity, keeps the server's response and
     * caches the experience state.
     */
    suspend fun setCurrentActivity(title: String, summary: String) = withContext(Dispatchers.IO) {
        currentActivity.value = api.json(
            "PUT",
            "/api/v1/activity",
            JSONObject().put("title", title).put("summary", summary),
        )
        cacheExperience()
    }

    /**
     * Applies a scene only when its revision is not older than the
     * retained one.
     */
    fun acceptScene(value: JSONObject) {
        // Locking makes the revision check and assignment atomic across concurrent calls.
        synchronized(scene) {
            if (value.optInt("revision") >= scene.value.optInt("revision")) scene.value = value
        }
    }

}
