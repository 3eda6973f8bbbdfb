/*
 * Music status text, phase and detail; every field defaults to empty.
 */
package dev.companion.mobile

data class MusicStatus(
    val message: String = "",
    val phase: String = "",
    val detail: String = "",
)
