/*
 * Supplies the Room database class that ChatDatabase.create opens: it creates the four tables,
 * checks their columns on validation and hands out one lazily built DAO. Room calls the open
 * delegate at open time: createAllTables on a fresh file, onOpen on every open to start change
 * tracking, and onValidateSchema to compare each table's columns with the ones listed there. The
 * CREATE TABLE statements, the validation list and the entity classes describe the same columns
 * and must change together. The invalidation tracker watches the same four tables, which lets the
 * DAO's Flow queries re-emit after writes.
 */
package dev.companion.mobile

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/** Hand-written in the shape room-compiler 2.7 (Kotlin codegen) emits; found by Room.databaseBuilder by name. */
class ChatDatabase_Impl : ChatDatabase() {
    /**
     * Built on first use and then reused, so every chatDao() or dao() call on one database gets
     * the same DAO.
     */
    private val _chatDao: Lazy<ChatDao> = lazy { ChatDao_Impl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
        override fun createAllTables(connection: SQLiteConnection) {
            // Column names, types and NOT NULL flags here must match the validation list below, or
            // validation reports the table as mismatched.
            connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
            connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `seq` INTEGER NOT NULL, `clientMessageId` TEXT, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
            connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `payload` TEXT NOT NULL, `error` TEXT NOT NULL, `blocked` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            connection.execSQL("CREATE TABLE IF NOT EXISTS `metadata` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
            // room_master_table holds Room's own bookkeeping row, id 42, with the schema hash;
            // INSERT OR REPLACE keeps exactly one such row.
            connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
        }

        // Drops only the four entity tables; room_master_table stays, and its row is overwritten
        // when createAllTables runs again.
        override fun dropAllTables(connection: SQLiteConnection) {
            connection.execSQL("DROP TABLE IF EXISTS `conversations`")
            connection.execSQL("DROP TABLE IF EXISTS `messages`")
            connection.execSQL("DROP TABLE IF EXISTS `outbox`")
            connection.execSQL("DROP TABLE IF EXISTS `metadata`")
        }

        // No seed rows or extra setup on first creation.
        override fun onCreate(connection: SQLiteConnection) {}

        // Starts the invalidation tracker on this connection; without it Flow queries would not
        // hear about writes.
        override fun onOpen(connection: SQLiteConnection) {
            internalInitInvalidationTracker(connection)
        }

        // No table here is FTS, so this class creates no FTS sync triggers for this call to
        // remove.
        override fun onPreMigrate(connection: SQLiteConnection) {
            dropFtsSyncTriggers(connection)
        }

        override fun onPostMigrate(connection: SQLiteConnection) {}

        // Compares each table as it exists on disk with the expected columns and stops at the
        // first mismatch.
        override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
            // Columns as (name, type, notNull, primaryKeyPosition), in entity order.
            val tables = listOf(
                Triple("conversations", "LocalConversation", listOf(
                    column("id", "TEXT", true, 1), column("updatedAt", "TEXT", true, 0), column("payload", "TEXT", true, 0))),
                Triple("messages", "LocalMessage", listOf(
                    column("id", "TEXT", true, 1), column("conversationId", "TEXT", true, 0), column("seq", "INTEGER", true, 0),
                    column("clientMessageId", "TEXT", false, 0), column("payload", "TEXT", true, 0))),
                Triple("outbox", "PendingMessage", listOf(
                    column("id", "TEXT", true, 1), column("conversationId", "TEXT", true, 0), column("createdAt", "INTEGER", true, 0),
                    column("payload", "TEXT", true, 0), column("error", "TEXT", true, 0), column("blocked", "INTEGER", true, 0))),
                Triple("metadata", "Metadata", listOf(column("key", "TEXT", true, 1), column("value", "TEXT", true, 0))),
            )
            for ((table, entity, columns) in tables) {
                // Foreign keys and indices are empty sets because none of these tables declares
                // any; columns are keyed by name, so their order does not matter.
                val expected = TableInfo(table, columns.associateBy { it.name }, mutableSetOf(), mutableSetOf())
                val existing = TableInfo.read(connection, table)
                if (expected != existing) {
                    // The message names the table and entity, then prints expected and found
                    // layouts, e.g. a messages table missing clientMessageId shows up here.
                    return ValidationResult(false, "$table(dev.companion.mobile.$entity).\n Expected:\n$expected\n Found:\n$existing")
                }
            }
            // Reached only when all four tables match.
            return ValidationResult(true, null)
        }
    }

    /**
     * Default values are null and every column is marked as coming from an entity, which is what
     * TableInfo.read yields for columns without a DEFAULT clause.
     */
    private fun column(name: String, type: String, notNull: Boolean, primaryKeyPosition: Int) =
        TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY)

    /**
     * Empty maps: no shadow tables and no views; the four table names are the ones Flow queries
     * can observe.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "conversations", "messages", "outbox", "metadata")

    override fun clearAllTables() {
        // false tells Room there are no foreign keys to turn off while deleting the rows of the
        // four tables.
        super.performClear(false, "conversations", "messages", "outbox", "metadata")
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mapOf(ChatDao::class to ChatDao_Impl.requiredConverters)

    /**
     * No auto-migrations are declared, so the two methods return empty collections.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> = emptyList()

    /**
     * Resolves the lazy DAO built above.
     */
    override fun chatDao(): ChatDao = _chatDao.value

    private companion object {
        const val IDENTITY_HASH = "8c41e2d7a09b4f5e93d1c6b27f0a5e38"
    }
}
