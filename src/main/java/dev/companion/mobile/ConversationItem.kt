/*
 * Holds one conversation's id, title and update time, kept as a string.
 */
package dev.companion.mobile

data class ConversationItem(
    val id: String,
    val title: String,
    val updatedAt: String,
)
