/*
 * Deleting a conversation only removes its local copy through removeLocalConversation.
 */
package dev.companion.mobile

internal suspend fun ChatRepository.deleteConversation(id: String) =
    removeLocalConversation(id)
