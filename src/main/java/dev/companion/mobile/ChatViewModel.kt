/*
 * Backs the chat, settings, memory, device and contact screens by exposing the repository's flows
 * and holding local UI state in MutableStateFlows. Each user action goes through execute, which
 * launches a coroutine in viewModelScope and lets ExecuteAction manage busy and turn failures into
 * notice text. Settings actions call repository.api endpoints directly and store the returned
 * JSON; actions that change memories, devices or contacts reload those lists afterwards. The
 * pending image and quoted observation lists are updated with compareAndSet retry loops, and
 * selectedId follows repository.primaryId from the moment the view model is built.
 */
package dev.companion.mobile

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    val repository: ChatRepository = (application as CompanionApp).repository
    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * subscriber leaves; until the first emission the value is an empty list, so
     * loadedConversationTitle returns an empty string.
     */
    val conversations = repository.conversations.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Null means no conversation is open; planContact refuses to run in that state and disconnect
     * resets to it.
     */
    val selectedId = MutableStateFlow<String?>(null)
    /**
     * Only "message" and "together" are ever stored, because changeMode ignores any other value.
     */
    val mode = MutableStateFlow("message")
    val currentActivity = repository.currentActivity
    val observations = repository.observations
    val quotedObservations = MutableStateFlow<List<String>>(emptyList())
    val messages = repository.mainMessages.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )
    val notice = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)
    /**
     * Holds the ids returned by repository.importImage; addImage refuses to upload once four are
     * present.
     */
    val selectedImages = MutableStateFlow<List<String>>(emptyList())
    /**
     * A non-null id makes the next send an amendment of that message: text only, at most 2000
     * bytes, always in message mode.
     */
    val amendTarget = MutableStateFlow<String?>(null)
    val modelConfig = MutableStateFlow<JSONObject?>(null)
    val identityConfig = MutableStateFlow<JSONObject?>(null)
    val memories = MutableStateFlow<List<JSONObject>>(emptyList())
    val memoryConfig = MutableStateFlow<JSONObject?>(null)
    val lifeConfig = MutableStateFlow<JSONObject?>(null)
    val devices = MutableStateFlow<List<JSONObject>>(emptyList())
    val contacts = MutableStateFlow<List<JSONObject>>(emptyList())
    val companionState = repository.companionState
    val replyPlans = repository.replyPlans
    val appearance: AppearanceStore = (application as CompanionApp).appearance
    val searchResults = MutableStateFlow<List<MessageItem>>(emptyList())
    val hasOlder = MutableStateFlow(true)
    val paired = repository.paired
    val connection = repository.connection
    val conversationListOpen = MutableStateFlow(false)
    val observationDetail = MutableStateFlow<String?>(null)

    init {
        viewModelScope.launch {
            // The collection runs for the whole life of the view model, so any later primaryId
            // emission replaces a conversation picked with select.
            repository.primaryId.collect { id -> selectedId.value = id }
        }
    }

    fun pair(server: String, code: String) = execute(showBusy = true) { repository.pair(server, code) }

    /**
     * Mode and hasOlder are reset so a newly opened conversation starts in message mode and can
     * page back again.
     */
    fun select(id: String) { selectedId.value = id; mode.value = "message"; hasOlder.value = true }

    fun createConversation() = execute(showBusy = true) { select(repository.createConversation()) }

    fun showConversationList() { conversationListOpen.value = true }

    fun companionName(): String = companionState.value.optString("name", "小安")

    fun loadedConversationTitle(): String = conversations.value.firstOrNull { it.id == selectedId.value }?.title.orEmpty()

    fun send(text: String, onQueued: () -> Unit) {
        val images = selectedImages.value
        val amendId = amendTarget.value
        // The limit counts UTF-8 bytes rather than characters: 700 Chinese characters at three
        // bytes each make 2100 bytes and are rejected.
        if (amendId != null && (images.isNotEmpty() || text.encodeToByteArray().size > 2000)) {
            notice.value = "任务补充暂时只接受文字，单条不超过2000字节"
            return
        }
        // Copies the quoted ids now, so quoting or removing observations after tapping send does
        // not change what is sent.
        val observationIds = quotedObservations.value.toList()
        // With no text, images or quotes there is nothing to send, and the call returns without
        // setting a notice.
        if (text.isBlank() && images.isEmpty() && observationIds.isEmpty()) return
        val currentMode = if (amendId != null) "message" else mode.value
        val id = selectedId.value
        // The conversation id and inputs are read before launching, so switching conversations
        // while the send is pending does not redirect it.
        execute { SendAction(id, this, text, images, currentMode, observationIds, amendId, onQueued)() }
    }

    fun addImage(uri: Uri) = execute(showBusy = true) {
        (selectedImages.value.size < 4) || error("每条消息最多 4 张图片")
        val uploaded = repository.importImage(uri)
        // compareAndSet fails when another update changed the list after it was read; the loop
        // rereads and retries so neither change is lost.
        while (true) {
            val current = selectedImages.value
            if (selectedImages.compareAndSet(current, current + uploaded)) break
        }
    }

    fun removeImage(id: String) {
        while (true) {
            val current = selectedImages.value
            // The minus operator drops only the first matching id, leaving the rest of the list in
            // order.
            if (selectedImages.compareAndSet(current, current - id)) break
        }
    }

    // Keeps only the last four distinct quoted observations.
    fun quoteObservation(id: String) {
        while (true) {
            val current = quotedObservations.value
            // distinct keeps the first occurrence, so quoting an id already present does not move
            // it: [a,b,c,d] plus b stays [a,b,c,d], while plus e gives [a,b,c,d,e] and takeLast
            // leaves [b,c,d,e].
            if (quotedObservations.compareAndSet(current, (current + id).distinct().takeLast(4))) break
        }
    }

    fun removeObservation(id: String) {
        while (true) {
            val current = quotedObservations.value
            if (quotedObservations.compareAndSet(current, current - id)) break
        }
    }

    fun removeQuotedObservation(id: String) = removeObservation(id)

    fun loadObservation(id: String) = execute { repository.loadObservation(id) }
    fun lookNow() = execute { repository.lookNow() }
    fun requestLook() = lookNow()

    // Opens the detail sheet, loading the observation first when it is not cached.
    fun openObservationDetail(id: String) {
        observationDetail.value = id
        // The sheet opens at once with the id; the load is only triggered when observations has no
        // entry for it.
        if (id !in observations.value) loadObservation(id)
    }

    // Loads the page before the last one loaded; nothing remains once the cursor is null.
    fun loadMoreObservations() {
        val before = repository.observationsNextBefore.value ?: return
        execute { repository.loadObservations(before) }
    }

    /**
     * Any other value is ignored silently, so mode cannot hold an unknown string.
     */
    fun changeMode(value: String) { if (value == "message" || value == "together") mode.value = value }

    fun beginAmend(id: String) {
        // Mirrors the check in send: an amendment may not carry images, so pending images must be
        // removed before amending.
        if (selectedImages.value.isNotEmpty()) {
            notice.value = "请先移除待发图片，再补充文字要求"
            return
        }
        amendTarget.value = id
    }

    fun retry(message: MessageItem) = execute { repository.retry(message) }

    fun retryFailedMessage(message: MessageItem) = retry(message)

    // A server message is regenerated through the server retry path of retry.
    fun regenerateFromMessage(message: MessageItem) = retry(message.copy(local = false))

    fun stopSpeechPlayback() = repository.speech.stop()

    fun cancel(message: MessageItem) = execute { repository.cancel(message) }

    fun discard(message: MessageItem) = execute { repository.discardPending(message.id) }

    /**
     * hasOlder takes the repository's answer; if the load throws, it keeps its previous value.
     */
    fun loadOlder() = execute { hasOlder.value = repository.loadHomeOlder() }

    fun delete(id: String) =
        execute { repository.deleteConversation(id) }

    fun rename(id: String, title: String) = execute { repository.rename(id, title) }

    /**
     * The requests run one after another; if one fails, the later ones are skipped while the
     * values already loaded stay in place.
     */
    fun loadConfig() = execute {
        modelConfig.value = repository.api.json("GET", "/api/v1/settings/provider")
        identityConfig.value = repository.api.json("GET", "/api/v1/settings/identity")
        lifeConfig.value = repository.api.json("GET", "/api/v1/settings/life")
        repository.voiceSettings.value =
            repository.api.json("GET", "/api/v1/settings/voice")
        loadMemories()
        loadDevicesAndContacts()
    }

    private suspend fun loadDevicesAndContacts() {
        val deviceItems = repository.api.array("GET", "/api/v1/devices")
        // Copies each JSONObject out of the array into a Kotlin list that the screens can observe.
        devices.value = List(deviceItems.length()) { deviceItems.getJSONObject(it) }
        val contactItems = repository.api.array("GET", "/api/v1/contacts")
        contacts.value = List(contactItems.length()) { contactItems.getJSONObject(it) }
    }

    fun saveLife(config: JSONObject) = execute(showBusy = true) {
        lifeConfig.value = repository.api.json("PUT", "/api/v1/settings/life", config)
        repository.refreshState()
        notice.value = "聊天节奏已保存，所有设备共同使用"
    }

    fun activity(value: String, minutes: Int) = execute(showBusy = true) {
        repository.api.json(
            "PUT", "/api/v1/companion/activity",
            JSONObject().put("activity", value).put("duration_minutes", minutes)
        )
        repository.refreshState()
        notice.value = "活动状态已更新"
    }

    /**
     * The default argument is evaluated per call, so it uses the conversation selected at the
     * moment respondNow is invoked.
     */
    fun respondNow(conversationId: String? = selectedId.value) = execute { RespondNowAction(conversationId, this)() }

    fun revokeDevice(id: String) = execute(showBusy = true) {
        repository.api.json("POST", "/api/v1/devices/$id/revoke")
        loadDevicesAndContacts()
        notice.value = "设备已撤销，旧凭据不再可用"
    }

    fun planContact(topic: String, minutes: Int) = execute(showBusy = true) {
        // Without an open conversation, the error becomes the notice and no request is sent.
        val conversationId = selectedId.value ?: error("请先打开一个对话")
        repository.api.json(
            "POST", "/api/v1/contacts",
            JSONObject().put("client_task_id", UUID.randomUUID().toString())
                .put("conversation_id", conversationId).put("topic", topic)
                .put("delay_minutes", minutes)
        )
        loadDevicesAndContacts()
        notice.value = "联系计划已保存"
    }

    fun cancelContact(id: String) = execute(showBusy = true) {
        repository.api.json("DELETE", "/api/v1/contacts/$id")
        loadDevicesAndContacts()
        notice.value = "联系计划已取消"
    }

    fun saveConfig(config: JSONObject) = execute(showBusy = true) {
        modelConfig.value = repository.api.json("PUT", "/api/v1/settings/provider", config)
        notice.value = "模型设置已保存"
    }

    fun saveIdentity(config: JSONObject) = execute(showBusy = true) {
        identityConfig.value = repository.api.json("PUT", "/api/v1/settings/identity", config)
        repository.refreshState()
        notice.value = "全局人设与系统预设已保存，从下一次回复开始生效"
    }

    private suspend fun loadMemories() {
        val response = repository.api.json("GET", "/api/v1/memories")
        // getJSONArray throws when the response has no entries array, which ends up as the notice,
        // and memoryConfig is then not refreshed.
        val entries = response.getJSONArray("entries")
        memories.value = List(entries.length()) { entries.getJSONObject(it) }
        memoryConfig.value = repository.api.json("GET", "/api/v1/settings/memory")
    }

    fun automaticMemory(enabled: Boolean) = execute(showBusy = true) {
        memoryConfig.value = repository.api.json(
            "PUT", "/api/v1/settings/memory", JSONObject().put("automatic", enabled)
        )
    }

    fun retryMemories() = execute(showBusy = true) {
        memoryConfig.value = repository.api.json("POST", "/api/v1/memories/retry-failed")
    }

    fun saveMemory(value: JSONObject) = execute(showBusy = true) {
        // getString throws when the object has no id, so the PUT is never sent for such an entry.
        repository.api.json("PUT", "/api/v1/memories/${value.getString("id")}", value)
        loadMemories()
        notice.value = "回忆已更新，从下一次回复生效"
    }

    fun mergeMemory(id: String) = execute(showBusy = true) {
        repository.api.json("POST", "/api/v1/memories/$id/merge")
        loadMemories()
    }

    fun discardMemory(id: String) = execute(showBusy = true) {
        repository.api.json("POST", "/api/v1/memories/$id/discard")
        loadMemories()
    }

    // Saves the entry with the edited fields, as MemorySettingsSaveButton does.
    fun updateMemory(id: String, title: String, summary: String, keywords: List<String>) {
        // An id not present in the loaded list is saved as a new object holding just the id and
        // the edited fields.
        val entry = memories.value.firstOrNull { it.optString("id") == id } ?: JSONObject().put("id", id)
        saveMemory(
            JSONObject(entry.toString())
                .put("title", title.trim())
                .put("summary", summary.trim())
                .put("keywords", JSONArray(keywords)),
        )
    }

    fun deleteMemory(id: String) = execute(showBusy = true) {
        repository.api.json("DELETE", "/api/v1/memories/$id")
        loadMemories()
        notice.value = "这条回忆已删除"
    }

    fun setWallpaper(uri: Uri) = execute(showBusy = true) {
        appearance.import(uri)
        notice.value = "聊天壁纸已设置，仅保存在这台手机"
    }

    fun clearWallpaper() = execute { appearance.clear() }

    private var searchJob: Job? = null
    fun search(query: String) {
        // Cancelling the previous search keeps a slower, older query from overwriting the results
        // of a newer one; a blank query simply clears the results.
        searchJob?.cancel()
        searchJob = execute {
            searchResults.value = if (query.isBlank()) emptyList() else repository.search(query)
        }
    }

    fun disconnect() = execute {
        repository.disconnect()
        // The selection is cleared only after disconnect returns; if it throws, the selection
        // stays and the failure becomes the notice.
        selectedId.value = null
    }

    /**
     * Runs block in viewModelScope and clears notice first, so a notice left on screen always
     * comes from the latest call. ExecuteAction runs it on the IO dispatcher; any failure but
     * cancellation becomes the notice text, and busy is reset in finally, even when block throws.
     */
    fun execute(showBusy: Boolean = false, block: suspend () -> Unit): Job =
        viewModelScope.launch {
            notice.value = null
            ExecuteAction(showBusy, this@ChatViewModel, block)()
        }
}
