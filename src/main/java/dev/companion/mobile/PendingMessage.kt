package dev.companion.mobile

/**
 * Data class: equality and copy() cover all six fields.
 */
data class PendingMessage(
    val id: String,
    val conversationId: String,
    val createdAt: Long,
    val payload: String,
    val error: String = "",
    val blocked: Boolean = false,
)
