/*
 * Runs VideoCollectionDao's calls as SQL on the video_collection table, in the same shape as the
 * album DAO. Reads go through performSuspending as read-only without a transaction, and writes run
 * inside a transaction. Every query prepares a statement on the connection it is given and closes
 * it in finally. Inserts reuse one EntityInsertAdapter built in the constructor. Lists come back
 * with the newest-created collection first.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.soltevik.echotime.data.entity.VideoCollectionEntity
import kotlin.reflect.KClass

/**
 * Room-style implementation of VideoCollectionDao over the video_collection table.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class VideoCollectionDao_Impl(
  __db: RoomDatabase,
) : VideoCollectionDao {
  /**
   * The database that every method hands to performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert. It holds the SQL and the binding of the
   * entity's fields.
   */
  private val __insertAdapterOfVideoCollectionEntity: EntityInsertAdapter<VideoCollectionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfVideoCollectionEntity = object : EntityInsertAdapter<VideoCollectionEntity>() {
      // OR ABORT makes a duplicate collectionName fail the insert. nullif turns collectionId 0 into NULL, so
      // SQLite assigns the next id.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `video_collection` (`collectionId`,`collectionName`,`createdAt`,`updatedAt`,`sortOrder`) VALUES (nullif(?, 0),?,?,?,?)"

      // Placeholders 1 to 5 follow the column list of createQuery. The Int sortOrder is widened to
      // Long because bindLong takes a Long.
      protected override fun bind(statement: SQLiteStatement, entity: VideoCollectionEntity) {
        statement.bindLong(1, entity.collectionId)
        statement.bindText(2, entity.collectionName)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.updatedAt)
        statement.bindLong(5, entity.sortOrder.toLong())
      }
    }
  }

  /**
   * Returns the rowid that SQLite gave the new row, so an entity built with collectionId 0 learns
   * the id it was assigned.
   */
  public override suspend fun insert(entity: VideoCollectionEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfVideoCollectionEntity.insertAndReturnId(_connection, entity)
  }

  public override suspend fun getAll(): List<VideoCollectionEntity> {
    // Ordered by createdAt rather than updatedAt, so renaming a collection does not move it in the
    // list. No rows gives an empty list.
    val _sql: String = "SELECT * FROM video_collection ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once per query, before stepping, so the column order of
        // SELECT * is irrelevant. A missing column throws.
        val _columnIndexOfCollectionId: Int = getColumnIndexOrThrow(_stmt, "collectionId")
        val _columnIndexOfCollectionName: Int = getColumnIndexOrThrow(_stmt, "collectionName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<VideoCollectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoCollectionEntity
          val _tmpCollectionId: Long
          _tmpCollectionId = _stmt.getLong(_columnIndexOfCollectionId)
          val _tmpCollectionName: String
          _tmpCollectionName = _stmt.getText(_columnIndexOfCollectionName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSortOrder: Int
          // sortOrder comes back as a Long and is narrowed to Int, the reverse of the bind step.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = VideoCollectionEntity(_tmpCollectionId,_tmpCollectionName,_tmpCreatedAt,_tmpUpdatedAt,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Steps only once: the first matching row becomes the result, and no match gives null.
   */
  public override suspend fun get(collectionId: Long): VideoCollectionEntity? {
    val _sql: String = "SELECT * FROM video_collection WHERE collectionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, collectionId)
        val _columnIndexOfCollectionId: Int = getColumnIndexOrThrow(_stmt, "collectionId")
        val _columnIndexOfCollectionName: Int = getColumnIndexOrThrow(_stmt, "collectionName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: VideoCollectionEntity?
        if (_stmt.step()) {
          val _tmpCollectionId: Long
          _tmpCollectionId = _stmt.getLong(_columnIndexOfCollectionId)
          val _tmpCollectionName: String
          _tmpCollectionName = _stmt.getText(_columnIndexOfCollectionName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _result = VideoCollectionEntity(_tmpCollectionId,_tmpCollectionName,_tmpCreatedAt,_tmpUpdatedAt,_tmpSortOrder)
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
   * Uses an exact text match on collectionName and counts the rows instead of fetching them.
   */
  public override suspend fun countByName(collectionName: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM video_collection WHERE collectionName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, collectionName)
        val _result: Int
        // COUNT(*) returns one row even when nothing matches, so the count is read from column 0
        // and the 0 branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that does not exist changes nothing and throws nothing. Callers get no signal
   * either way.
   */
  public override suspend fun delete(collectionId: Long) {
    val _sql: String = "DELETE FROM video_collection WHERE collectionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, collectionId)
        // video_collection_video rows of this collection go with it through ON DELETE CASCADE.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates the name and updatedAt in one statement and returns the changed-row count, which is 0
   * when no collection has this collectionId.
   */
  public override suspend fun rename(
    collectionId: Long,
    collectionName: String,
    updatedAt: Long,
  ): Int {
    val _sql: String = "UPDATE video_collection SET collectionName = ?, updatedAt = ? WHERE collectionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, collectionName)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, collectionId)
        _stmt.step()
        // Counts the changes made by the last statement on this connection, so it has to run right
        // after step and on the same connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No converters are needed, since every column is a plain integer or text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
