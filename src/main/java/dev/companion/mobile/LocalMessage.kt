package dev.companion.mobile

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the messages table. The payload is the server's message JSON, sealed; the id the
 * client sent it with stays readable so an acknowledged draft can be found.
 */
@Entity(tableName = "messages")
data class LocalMessage(
    @PrimaryKey val id: String,
    val conversationId: String,
    val seq: Int,
    val clientMessageId: String?,
    val payload: String,
)
