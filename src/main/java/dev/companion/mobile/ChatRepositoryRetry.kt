/*
 * Retries a message: server messages ask the API to retry, while local ones are cleared and
 * resynced.
 */
package dev.companion.mobile

import kotlinx.coroutines.flow.first

internal suspend fun ChatRepository.retryInBackground(message: MessageItem) {
    if (!message.local) {
        // Retries via the parent message when one is set, otherwise via the message itself.
        api.json("POST", "/api/v1/messages/${message.parentId ?: message.id}/retry")
        return
    }
    val pending = dao.pending(message.conversationId).first().firstOrNull { it.id == message.id } ?: return
    dao.savePending(pending.copy(error = "", blocked = false))
    syncOnce()
}
