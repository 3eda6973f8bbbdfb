package dev.companion.mobile

import org.json.JSONObject

private suspend fun ChatRepository.applyRemoteState(result: JSONObject) {
    // Results whose cursor is below the stored one are dropped as stale; equal cursors are applied
    // again.
    if (result.optLong("cursor") < stateCursor) return
    stateCursor = result.optLong("cursor")
    val nextState = result.getJSONObject("state")
    companionState.value = nextState
    result.optJSONObject("scene")?.let(::acceptScene)
    result.nullableString("primary_conversation_id")?.let(primaryId::setValue)
    result.optJSONObject("activity")?.let {
        currentActivity.value = it
        cacheExperience()
    }
    val plans = result.getJSONArray("plans")
    replyPlans.value = buildMap {
        for (index in 0 until plans.length()) {
            val plan = plans.getJSONObject(index)
            // A repeated turn_id keeps the last plan in the array.
            put(plan.getString("turn_id"), plan)
        }
    }
    // The whole result is stored sealed, not just the state.
    dao.saveMetadata(
        Metadata(
            "companion-state",
            cipher.seal(result.toString()),
        ),
    )
}
