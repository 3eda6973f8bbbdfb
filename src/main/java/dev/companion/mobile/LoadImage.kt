/*
 * Returns image bytes from a cipher-sealed cache file, or fetches them from api and caches them
 * sealed.
 */
package dev.companion.mobile

import java.io.File

internal suspend fun ChatRepository.loadImage(id: String): ByteArray {
    val storageId = id.removePrefix("local:")
        .also { require(it.matches(Regex("[A-Za-z0-9_-]+"))) }
    val file = File(images, storageId)
    if (file.exists()) return cipher.openBytes(file.readBytes())
    return api.image(storageId).also { bytes ->
        file.writeBytes(cipher.sealBytes(bytes))
    }
}
