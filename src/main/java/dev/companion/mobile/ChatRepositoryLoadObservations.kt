/*
 * Fetches a page of observations older than an optional cursor, merges them by id, stores the next
 * cursor and caches the result.
 */
package dev.companion.mobile

import java.time.Instant
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun ChatRepository.loadObservations(before: String?): Boolean {
  val responseBody = api.json(
    "GET",
    "/api/v1/observations" + before?.let { "?before=${Instant.parse(it).toEpochMilli() / 1000.0}" }.orEmpty(),
  )
  val items = responseBody.getJSONArray("observations")
  observationsNextBefore.value =
    if (items.length() > 0) items.getJSONObject(items.length() - 1).getString("created_at") else null
  observations.update { current ->
    current + (0 until items.length()).map(items::getJSONObject)
      .associateBy { it.getString("id") }
  }
  experienceLoaded = true
  cacheExperience()
  // Returns true only when the page holds exactly 30 items.
  return items.length() == 30
}
