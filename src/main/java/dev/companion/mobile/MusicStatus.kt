/*
 * Music status: the message's id, phase and detail; every field defaults to empty.
 */
package dev.companion.mobile

data class MusicStatus(
    val messageId: String = "",
    val phase: String = "",
    val detail: String = "",
)
