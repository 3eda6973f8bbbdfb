package dev.companion.mobile

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the conversations table. The payload is the server's conversation JSON, sealed.
 */
@Entity(tableName = "conversations")
data class LocalConversation(@PrimaryKey val id: String, val updatedAt: String, val payload: String)
