/*
 * Room row in the outbox table, keyed by id; error defaults to empty and blocked to false.
 */
package dev.companion.mobile

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox")
data class PendingMessage(
    @PrimaryKey val id: String,
    val conversationId: String,
    val createdAt: Long,
    val payload: String,
    val error: String = "",
    val blocked: Boolean = false,
)
