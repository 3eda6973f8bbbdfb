/*
 * Sends one message: it resolves the conversation, sends through the repository, clears matching
 * composer state, and then calls onQueued on the main thread.
 */
package dev.companion.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendAction(
    private val sendingConversation: String?,
    private val model: ChatViewModel,
    private val text: String,
    private val images: List<String>,
    private val sendingMode: String,
    private val observationIds: List<String>,
    private val taskTarget: String?,
    private val onQueued: () -> Unit,
) {
    suspend operator fun invoke() {
        // With no conversation, ensureHome supplies the id, which also becomes the selection
        // before sending.
        val id = sendingConversation ?: model.repository.ensureHome().also {
            model.selectedId.value = it
        }
        // Blank text that quotes observations is sent as a default prompt.
        val finalText = if (text.isBlank() && observationIds.isNotEmpty()) "聊聊这次观察。" else text
        model.repository.send(
            id,
            finalText,
            images,
            sendingMode,
            observationIds,
            taskTarget,
        )
        // Each field is cleared only if it still equals what was sent, so edits made while sending
        // are kept.
        if (model.amendTarget.value == taskTarget) model.amendTarget.value = null
        if (model.quotedObservations.value == observationIds) model.quotedObservations.value = emptyList()
        if (model.selectedImages.value == images) model.selectedImages.value = emptyList()
        // Runs only after send returns without throwing.
        withContext(Dispatchers.Main) {
            onQueued()
        }
    }
}
