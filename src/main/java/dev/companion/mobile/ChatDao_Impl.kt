/*
 * Implements ChatDao on a Room database with four tables: conversations, messages, outbox and
 * metadata. Every save goes through an insert adapter built once in init, which runs INSERT OR
 * REPLACE inside a write transaction. Reads come in two kinds. The Flow methods use createFlow and
 * re-run their query whenever their listed table changes. The suspend methods run one query once
 * on a read-only connection. Each read prepares a statement, looks up column indexes by name,
 * steps through rows into entity objects and closes the statement in a finally block.
 */
package dev.companion.mobile

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The constructor takes the database that every query and write runs against; the four adapters
 * are built once and reused, so each save only binds values to an insert statement that already
 * exists.
 */
@Suppress("ConvertSecondaryConstructorToPrimary", "RemoveRedundantBackticks", "LocalVariableName", "MayBeConstant", "RedundantVisibilityModifier", "unused")
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  /**
   * The one database handle shared by every method; flows created here listen on its tables, so a
   * commit from any save or delete here wakes the flows that watch that table.
   */
  private val __db: RoomDatabase

  /**
   * Reused by saveConversation.
   */
  private val __insertAdapterOfLocalConversation: EntityInsertAdapter<LocalConversation>

  /**
   * Reused by saveMessage; binds a possibly null clientMessageId.
   */
  private val __insertAdapterOfLocalMessage: EntityInsertAdapter<LocalMessage>

  /**
   * Reused by savePending; turns the boolean blocked into an integer.
   */
  private val __insertAdapterOfPendingMessage: EntityInsertAdapter<PendingMessage>

  /**
   * Reused by saveMetadata.
   */
  private val __insertAdapterOfMetadata: EntityInsertAdapter<Metadata>

  init {
    this.__db = __db
    // INSERT OR REPLACE means a row that clashes with an existing one on a primary or unique key
    // deletes the old row and writes this one, so a save never fails on a duplicate and acts as an
    // upsert.
    this.__insertAdapterOfLocalConversation = object : EntityInsertAdapter<LocalConversation>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `conversations` (`id`,`updatedAt`,`payload`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalConversation) {
        // SQLite parameters are numbered from 1 in the order of the column list in createQuery;
        // changing either the list or these indexes alone would put values in the wrong columns.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.updatedAt)
        statement.bindText(3, entity.payload)
      }
    }
    this.__insertAdapterOfLocalMessage = object : EntityInsertAdapter<LocalMessage>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `messages` (`id`,`conversationId`,`seq`,`clientMessageId`,`payload`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalMessage) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        // seq is an Int in the entity but goes in through bindLong, the integer bind call
        // SQLiteStatement has; every reader narrows it back with toInt.
        statement.bindLong(3, entity.seq.toLong())
        val _tmpClientMessageId: String? = entity.clientMessageId
        // A null clientMessageId is stored as SQL NULL, not as text; readers check isNull before
        // getText to turn it back into a Kotlin null.
        if (_tmpClientMessageId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpClientMessageId)
        }
        statement.bindText(5, entity.payload)
      }
    }
    // The same replace rule applies here: saving an outbox entry again, for instance with a new
    // error text or blocked flag, overwrites the row whose key it clashes with.
    this.__insertAdapterOfPendingMessage = object : EntityInsertAdapter<PendingMessage>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outbox` (`id`,`conversationId`,`createdAt`,`payload`,`error`,`blocked`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingMessage) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindLong(3, entity.createdAt)
        statement.bindText(4, entity.payload)
        // error goes through bindText with no null branch, so it is always written as a string and
        // read back with getText only.
        statement.bindText(5, entity.error)
        // SQLite has no boolean type, so blocked is stored as 1 for true and 0 for false;
        // outgoing() depends on this when it filters on blocked = 0.
        val _tmp: Int = if (entity.blocked) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
    this.__insertAdapterOfMetadata = object : EntityInsertAdapter<Metadata>() {
      // If key is the table's primary or unique key, a second save for the same key replaces the
      // earlier value instead of adding a row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `metadata` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Metadata) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
  }

  /**
   * Writes through a writable connection inside a transaction (the arguments are isReadOnly =
   * false, inTransaction = true); when it commits, flows watching conversations, such as
   * conversations(), run their query again.
   */
  public override suspend fun saveConversation(value: LocalConversation): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalConversation.insert(_connection, value)
  }

  /**
   * A save here wakes both observeAllMessages and every messages() flow. Change tracking is per
   * table, not per row, so a flow for another conversation also queries again and emits its
   * unchanged list.
   */
  public override suspend fun saveMessage(value: LocalMessage): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalMessage.insert(_connection, value)
  }

  /**
   * Writing to outbox re-runs allPending() and every pending() flow, and changes what the next
   * outgoing() call returns.
   */
  public override suspend fun savePending(value: PendingMessage): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingMessage.insert(_connection, value)
  }

  /**
   * No flow in this class watches metadata, so a save here is seen only by later metadata() calls.
   */
  public override suspend fun saveMetadata(value: Metadata): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMetadata.insert(_connection, value)
  }

  /**
   * Emits the whole messages table and emits again after each committed change to it; the query
   * has no ORDER BY, so list order is whatever SQLite returns and callers who need an order must
   * sort.
   */
  public override fun observeAllMessages(): Flow<List<LocalMessage>> {
    val _sql: String = "SELECT * FROM messages"
    // The false argument means the query does not run in a transaction; the table list decides
    // when the block runs again.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally closes the statement even when a column lookup or row read throws, so a failed
      // emission does not leave the statement open.
      try {
        // Columns are looked up by name once, before the loop; a missing column throws here
        // instead of each row being read from a wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<LocalMessage> = mutableListOf()
        // step() moves to the next row and returns false after the last, so an empty table gives
        // an empty list, never null.
        while (_stmt.step()) {
          val _item: LocalMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSeq: Int
          // The stored 64-bit value is narrowed to the entity's Int with toInt.
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = LocalMessage(_tmpId,_tmpConversationId,_tmpSeq,_tmpClientMessageId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every outbox row, blocked or not, with no ORDER BY. It emits again after any write to
   * outbox, including the deletes done by removePending, removePendingConversation and
   * clearPending.
   */
  public override fun allPending(): Flow<List<PendingMessage>> {
    val _sql: String = "SELECT * FROM outbox"
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _result: MutableList<PendingMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBlocked).toInt()
          // Any nonzero value reads as true: a stored 2 becomes blocked = true even though the
          // adapter only writes 0 or 1, while outgoing() filters on exactly 0, so such a row would
          // be left out there too.
          _tmpBlocked = _tmp != 0
          _item = PendingMessage(_tmpId,_tmpConversationId,_tmpCreatedAt,_tmpPayload,_tmpError,_tmpBlocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun conversations(): Flow<List<LocalConversation>> {
    // updatedAt is text, so DESC compares strings: "9" sorts ahead of "10" because '9' is greater
    // than '1'. The list is newest first only if every updatedAt value has one fixed-width format
    // that sorts the same way as the times.
    val _sql: String = "SELECT * FROM conversations ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<LocalConversation> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalConversation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = LocalConversation(_tmpId,_tmpUpdatedAt,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-runs on any change to messages, even in other conversations, but emits only this
   * conversation's rows in ascending seq, lowest first; rows with equal seq have no fixed order.
   */
  public override fun messages(conversationId: String): Flow<List<LocalMessage>> {
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? ORDER BY seq"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Starts at 1 because SQLite parameters are 1-based; the single ? in the query takes the
        // conversation id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<LocalMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = LocalMessage(_tmpId,_tmpConversationId,_tmpSeq,_tmpClientMessageId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest first by createdAt for one conversation; unlike outgoing(), rows with blocked set are
   * included, and rows with the same createdAt have no fixed order.
   */
  public override fun pending(conversationId: String): Flow<List<PendingMessage>> {
    val _sql: String = "SELECT * FROM outbox WHERE conversationId = ? ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _result: MutableList<PendingMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp != 0
          _item = PendingMessage(_tmpId,_tmpConversationId,_tmpCreatedAt,_tmpPayload,_tmpError,_tmpBlocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one snapshot, not a flow: unblocked rows from all conversations, oldest createdAt
   * first. The arguments ask for a read-only connection (isReadOnly = true) with no transaction.
   */
  public override suspend fun outgoing(): List<PendingMessage> {
    val _sql: String = "SELECT * FROM outbox WHERE blocked = 0 ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _result: MutableList<PendingMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp != 0
          _item = PendingMessage(_tmpId,_tmpConversationId,_tmpCreatedAt,_tmpPayload,_tmpError,_tmpBlocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes one step only, so the result is the first row with this id, or null when none matches.
   */
  public override suspend fun message(id: String): LocalMessage? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: LocalMessage?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = LocalMessage(_tmpId,_tmpConversationId,_tmpSeq,_tmpClientMessageId,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on clientMessageId, not id. Rows whose clientMessageId is NULL never match, because
   * NULL = ? is not true in SQL. If several rows share the value, LIMIT 1 without ORDER BY leaves
   * open which one comes back, and null means none matched.
   */
  public override suspend fun acknowledged(id: String): LocalMessage? {
    val _sql: String = "SELECT * FROM messages WHERE clientMessageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: LocalMessage?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = LocalMessage(_tmpId,_tmpConversationId,_tmpSeq,_tmpClientMessageId,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as observeAllMessages, but returns one list and does not watch the
   * table.
   */
  public override suspend fun allMessages(): List<LocalMessage> {
    val _sql: String = "SELECT * FROM messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<LocalMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = LocalMessage(_tmpId,_tmpConversationId,_tmpSeq,_tmpClientMessageId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike messages(), this query has no ORDER BY seq, so the list is not promised to be in
   * sequence order.
   */
  public override suspend fun conversationMessages(id: String): List<LocalMessage> {
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<LocalMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = LocalMessage(_tmpId,_tmpConversationId,_tmpSeq,_tmpClientMessageId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no outbox row has this id; if more than one row matched, only the first
   * stepped row would be mapped.
   */
  public override suspend fun pendingById(id: String): PendingMessage? {
    val _sql: String = "SELECT * FROM outbox WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _result: PendingMessage?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp != 0
          _result = PendingMessage(_tmpId,_tmpConversationId,_tmpCreatedAt,_tmpPayload,_tmpError,_tmpBlocked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun metadata(key: String): Metadata? {
    // key is backquoted so SQLite reads it as a column name rather than the keyword KEY.
    val _sql: String = "SELECT * FROM metadata WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: Metadata?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _result = Metadata(_tmpKey,_tmpValue)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * step() once runs the DELETE; an id that is not present changes no rows and raises no error,
   * and the number of deleted rows is not returned.
   */
  public override suspend fun removePending(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM outbox WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The id is matched against conversationId, so every message of that conversation is removed in
   * one statement.
   */
  public override suspend fun removeMessages(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE conversationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every outbox entry of the conversation, blocked or not, so outgoing() no longer
   * returns any of them.
   */
  public override suspend fun removePendingConversation(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM outbox WHERE conversationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only the conversations row; that conversation's messages and outbox entries are
   * removed by removeMessages and removePendingConversation, and each of these calls commits on
   * its own transaction.
   */
  public override suspend fun removeConversation(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM conversations WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Each clear method commits in its own transaction, so clearing all four tables takes four
   * separate commits; flows watching the table then emit an empty list.
   */
  public override suspend fun clearConversations(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM conversations"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * After this commits, observeAllMessages and every messages() flow emit an empty list, and
   * message, acknowledged and allMessages find nothing.
   */
  public override suspend fun clearMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Also empties what outgoing() returns and makes pendingById return null for every id.
   */
  public override suspend fun clearPending(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM outbox"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every key at once; metadata() then returns null for any key until the next save.
   */
  public override suspend fun clearMetadata(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM metadata"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empty because every column maps straight to String, Long, Int or Boolean through the bind and
   * get calls above, so no type converter classes have to be supplied.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
