/*
 * Creating a conversation just hands the JSON object to saveConversation unchanged.
 */
package dev.companion.mobile

import org.json.JSONObject

internal suspend fun ChatRepository.createConversation(conversation: JSONObject) =
    saveConversation(conversation)
