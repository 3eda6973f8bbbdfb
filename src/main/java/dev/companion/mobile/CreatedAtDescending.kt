/*
 * Orders JSON objects newest first by comparing their created_at strings with the arguments
 * swapped.
 */
package dev.companion.mobile

import org.json.JSONObject

// Newest first by "created_at".
private class CreatedAtDescending : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject) =
        compareValues(
            right.optString("created_at"),
            left.optString("created_at"),
        )
}
