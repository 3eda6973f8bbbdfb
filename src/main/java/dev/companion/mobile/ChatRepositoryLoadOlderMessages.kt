/*
 * Saves each message of a JSON array, in array order, through saveMessage.
 */
package dev.companion.mobile

import org.json.JSONArray

internal suspend fun ChatRepository.saveOlderMessages(messages: JSONArray) {
  for (index in 0 until messages.length()) {
    saveMessage(messages.getJSONObject(index))
  }
}
