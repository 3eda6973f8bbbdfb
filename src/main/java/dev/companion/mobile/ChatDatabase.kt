/*
 * Declares the Room database over the four chat entities at schema version 1 and opens it as the
 * file chat.db.
 */
package dev.companion.mobile

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [LocalConversation::class, LocalMessage::class, PendingMessage::class, Metadata::class],
    version = 1,
    exportSchema = false,
)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao

    /**
     * Returns the same DAO instance as chatDao().
     */
    fun dao(): ChatDao = chatDao()

    companion object {
        /** Room finds the hand-written ChatDatabase_Impl by name. */
        fun create(context: Context): ChatDatabase =
            Room.databaseBuilder(context.applicationContext, ChatDatabase::class.java, "chat.db").build()
    }
}
