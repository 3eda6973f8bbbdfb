package dev.companion.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class ChatRepository(
    val context: Context,
    val database: ChatDatabase,
    val cipher: LocalCipher,
    val settings: SecureSettings,
) {
    val api = ApiClient(settings)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest of the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val connection = MutableStateFlow("尚未连接")
    val paired = MutableStateFlow(settings.paired)
    val companionState = MutableStateFlow(JSONObject())
    val scene = MutableStateFlow(JSONObject())
    val primaryId = MutableStateFlow<String?>(null)
    val currentActivity = MutableStateFlow(JSONObject())
    val observations = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val observationsNextBefore = MutableStateFlow<String?>(null)
    val lookRequests = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val rewrites = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    val workJobs = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    private val workNotes = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    private val workTasks = MutableStateFlow<Map<String, JSONObject>>(emptyMap())

    @Volatile private var tasksLoaded = false
    private val voiceSettings = MutableStateFlow(JSONObject())
    private val speech = SpeechPlayer(this)
    private val music = RecordedMusic(this)
    private val replyPlans = MutableStateFlow<Map<String, JSONObject>>(emptyMap())
    private var stateCursor = 0L
    @Volatile private var experienceLoaded = false
    private var loop: Job? = null
    @Volatile private var lastSocketFrame = 0L

    @Volatile private var foreground = false
    private var foregroundInbox: Job? = null
    private val dao = database.dao()
    private val syncMutex = Mutex()
    private val inboxMutex = Mutex()
    private var homeBefore: String? = null
    private val images = File(context.filesDir, "private-images").apply { mkdirs() }

    init {
        // Restore cached state from the encrypted metadata rows.
        scope.launch {
            primaryId.value = dao.metadata("primary-conversation")?.value
            homeBefore = dao.metadata("home-before")?.value
            // Cached tasks apply only if a live load hasn't set tasksLoaded yet, so stale disk
            // data never overwrites fresher results. Decrypt or parse failures are swallowed by
            // runCatching and leave the map empty.
            dao.metadata("work-tasks")?.let { row -> runCatching { val array = JSONArray(cipher.open(row.value)); if (!tasksLoaded) workTasks.value = buildMap { repeat(array.length()) { i -> array.getJSONObject(i).let { put(it.getString("id"), it) } } } } }
            dao.metadata("experience-state")?.let { row ->
                runCatching {
                    val state = JSONObject(cipher.open(row.value))
                    // The same experienceLoaded guard as for tasks: the cached activity and
                    // observations apply only before a live load.
                    if (!experienceLoaded) currentActivity.value = state.optJSONObject("activity") ?: JSONObject()
                    val arr = state.optJSONArray("observations") ?: JSONArray()
                    if (!experienceLoaded) observations.value = buildMap { repeat(arr.length()) { i -> arr.getJSONObject(i).let { put(it.getString("id"), it) } } }
                }
            }
            // The scene-state row is read before companion-state, so its scene takes precedence.
            // The companion-state scene below fills in only when scene is still empty.
            dao.metadata("scene-state")?.let { row -> runCatching { acceptScene(JSONObject(cipher.open(row.value))) } }
            dao.metadata("companion-state")?.let { row ->
                runCatching {
                    val value = JSONObject(cipher.open(row.value))
                    // A stateCursor of zero means no live state has arrived yet, so the cached
                    // snapshot may seed companionState.
                    if (stateCursor == 0L) {
                        companionState.value = value.getJSONObject("state")
                        if (scene.value.length() == 0) scene.value = value.optJSONObject("scene") ?: JSONObject()
                    }
                }
            }
        }
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Runs only when paired and either in foreground or keepAlive is set. The old loop is
            // cancelled before a new one starts, so only one connection loop runs.
            override fun onAvailable(network: Network) { synchronized(this@ChatRepository) { if (settings.paired && (foreground || settings.keepAlive)) { loop?.cancel(); loop = null; maintainConnection() } } }
        })
    }

    private val conversations: Flow<List<ConversationItem>> = dao.conversations().map { rows ->
        rows.map { (conversation, durableUnread, markedUnread) ->
            val latest = dao.latestMessage(conversation.id)?.let { row ->
                if (row.blocked) row.text.collapseWhitespace().take(80)
                else JSONObject(cipher.open(row.payload)).optString("content").collapseWhitespace().take(80)
            }
            ConversationItem(conversation.id, conversation.name, durableUnread, markedUnread, conversation.observedAt, latest)
        }
    }.flowOn(Dispatchers.IO)
    // Stored messages merged with locally pending drafts, which sort last within their timestamp.
    private val mainMessages: Flow<List<MessageItem>> = visibleMessages(dao.observeAllMessages()).combine(dao.allPending()) { durable, pending ->
        val drafts = pending.map { draft ->
            val value = JSONObject(cipher.open(draft.payload))
            MessageItem(
                draft.id,
                draft.conversationId,
                Int.MAX_VALUE,
                "user",
                value.optString("content"),
                if (draft.blocked) "local_failed" else "pending",
                draft.error.takeIf(String::isNotBlank)?.let(cipher::open),
                null,
                value.optJSONArray("local_images")?.let { images -> (0 until images.length()).map { "local:${images.getJSONObject(it).getString("id")}" } }.orEmpty(),
                Instant.ofEpochMilli(draft.createdAt).toString(),
                true,
                value.optString("mode", "message"),
                sceneId = value.nullableString("scene_id"),
            )
        }
        (durable + drafts).sortedWith(compareBy<MessageItem> { it.createdAt }.thenBy { it.turnSequence ?: Int.MAX_VALUE })
    }.flowOn(Dispatchers.IO)
}
