/*
 * Holds one recording's metadata; every field except id and title has a default.
 */
package dev.companion.mobile

data class Recording(val id: String, val title: String, val durationMs: Int = 0, val artist: String = "", val status: String = "", val error: String = "")
