/*
 * Snapshot of speech playback: message, phase string, seconds, optional error.
 */
package dev.companion.mobile

data class SpeechPlayback(
    val messageId: String? = null,
    val phase: String = "idle",
    val seconds: Double = 0.0,
    val error: String? = null
)
