/*
 * Starts the background connection with the repository's context.
 */
package dev.companion.mobile

internal fun ChatRepository.startBackgroundConnection() {
  BackgroundConnection.start(context)
}
