/*
 * Pairs the device with a validated server and stores the server and tokens, then syncs and starts
 * the connection, push registration and background work.
 */
package dev.companion.mobile

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatRepository.pairBody(server: String, code: String) {
    val normalizedServer = ApiClient.validateServer(server)
    val tokens = api.pair(normalizedServer, code, "${Build.MANUFACTURER} ${Build.MODEL}")
    // Switching to another server clears the cache before the new server is saved.
    if (settings.server != normalizedServer) clearCache()
    settings.server = normalizedServer
    settings.saveTokens(tokens)
    paired.value = true
    syncOnce()
    maintainConnection()
    registerFirebaseToken()
    withContext(Dispatchers.Main) { startBackgroundConnection() }
}
