/*
 * Renames a conversation by saving the given result object through saveConversation.
 */
package dev.companion.mobile

import org.json.JSONObject

internal suspend fun ChatRepository.renameConversation(result: JSONObject) {
    saveConversation(result)
}
