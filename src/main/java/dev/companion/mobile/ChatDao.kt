/*
 * Declares the Room queries over the four local tables: conversations, messages, the outbox of
 * unsent drafts, and key-value metadata. Reads that return a Flow are re-run by Room after any
 * write to the table they read, so the UI stays current without polling; one-shot reads and every
 * write are suspend functions. Deletes work per id, per conversation or per whole table, and
 * nothing here groups several of them into one transaction.
 */
package dev.companion.mobile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The local copy of the chat. Every save replaces the row with the same primary key.
 */
@Dao
interface ChatDao {
    /**
     * REPLACE in SQLite deletes the old row and inserts the new one, so a saved conversation fully
     * overwrites the stored one with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveConversation(value: LocalConversation)

    /**
     * Saving a message with an id already stored replaces every column, including seq and
     * clientMessageId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMessage(value: LocalMessage)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePending(value: PendingMessage)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMetadata(value: Metadata)

    /**
     * Emits the whole messages table again after every write to it, in no declared order.
     */
    @Query("SELECT * FROM messages")
    fun observeAllMessages(): Flow<List<LocalMessage>>

    /**
     * Unordered, unlike pending() and outgoing(), which sort by createdAt.
     */
    @Query("SELECT * FROM outbox")
    fun allPending(): Flow<List<PendingMessage>>

    /**
     * updatedAt is a TEXT column, so this sorts by string comparison; timestamps in one sortable
     * format, such as ISO 8601 with a fixed offset, keep the newest first.
     */
    @Query("SELECT * FROM conversations ORDER BY updatedAt DESC")
    fun conversations(): Flow<List<LocalConversation>>

    /**
     * seq is the ordering key inside one conversation; rows with equal seq have no defined order.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY seq")
    fun messages(conversationId: String): Flow<List<LocalMessage>>

    /**
     * createdAt is an INTEGER, so drafts sort numerically, oldest first.
     */
    @Query("SELECT * FROM outbox WHERE conversationId = :conversationId ORDER BY createdAt")
    fun pending(conversationId: String): Flow<List<PendingMessage>>

    /** The send queue: drafts not blocked by a revision, oldest first. */
    @Query("SELECT * FROM outbox WHERE blocked = 0 ORDER BY createdAt")
    suspend fun outgoing(): List<PendingMessage>

    /**
     * Looks up by primary key; null when no such row exists.
     */
    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun message(id: String): LocalMessage?

    /** The stored message that was sent with the client message id [id]. */
    @Query("SELECT * FROM messages WHERE clientMessageId = :id LIMIT 1")
    suspend fun acknowledged(id: String): LocalMessage?

    @Query("SELECT * FROM messages")
    suspend fun allMessages(): List<LocalMessage>

    /**
     * Unlike messages(), this one-shot read has no ORDER BY.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :id")
    suspend fun conversationMessages(id: String): List<LocalMessage>

    /**
     * Null when the draft has already been removed or never existed.
     */
    @Query("SELECT * FROM outbox WHERE id = :id")
    suspend fun pendingById(id: String): PendingMessage?

    @Query("SELECT * FROM metadata WHERE `key` = :key")
    suspend fun metadata(key: String): Metadata?

    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun removePending(id: String)

    /**
     * Matches on conversationId, not on the message id, so it removes the whole conversation's
     * messages.
     */
    @Query("DELETE FROM messages WHERE conversationId = :id")
    suspend fun removeMessages(id: String)

    /**
     * Removes every draft of the conversation, blocked or not.
     */
    @Query("DELETE FROM outbox WHERE conversationId = :id")
    suspend fun removePendingConversation(id: String)

    /**
     * Leaves that conversation's messages and drafts in place; removeMessages and
     * removePendingConversation clear those.
     */
    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun removeConversation(id: String)

    /**
     * Each clear empties one table; wiping the local copy takes all four calls.
     */
    @Query("DELETE FROM conversations")
    suspend fun clearConversations()

    @Query("DELETE FROM messages")
    suspend fun clearMessages()

    @Query("DELETE FROM outbox")
    suspend fun clearPending()

    @Query("DELETE FROM metadata")
    suspend fun clearMetadata()
}
