package dev.companion.mobile

/**
 * The whole id must match: "cover_" followed by exactly 32 lowercase hex characters.
 */
private val coverPattern = Regex("cover_[a-f0-9]{32}")
fun isCover(id: String): Boolean = coverPattern.matches(id)
