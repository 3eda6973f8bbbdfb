/*
 * Runs one sync and schedules a retry on failure; cancellation is rethrown, not swallowed.
 */
package dev.companion.mobile

import java.util.concurrent.CancellationException

private suspend fun ChatRepository.syncOnceOrReschedule() {
  try {
    syncOnce()
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
    scheduleSync()
  }
}
