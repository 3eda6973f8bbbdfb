package dev.companion.mobile

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

// Newest first by "created_at".
class CreatedAtDescending<T> : Comparator<JSONObject> {
    /**
     * Arguments swapped for newest first; compares timestamps as plain strings.
     */
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(right.optString("created_at"), left.optString("created_at"))
}
