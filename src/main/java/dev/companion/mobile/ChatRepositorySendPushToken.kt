/*
 * Uploads the push token to the server, silently ignoring any failure.
 */
package dev.companion.mobile

import org.json.JSONObject

internal suspend fun ChatRepository.sendFirebaseToken(token: String) {
    runCatching { api.json("PUT", "/api/v1/devices/push-token", JSONObject().put("token", token)) }
}
