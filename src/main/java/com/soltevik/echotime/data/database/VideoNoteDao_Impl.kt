/*
 * Carries out VideoNoteDao on the video_note table. Its rows hold a videoKey, media fields such as
 * volume, store id, URI, name, dates, size, MIME type and duration, plus note text and several
 * timestamps. Writes go through one insert adapter built in init, which binds an entity's fifteen
 * fields to a replacing INSERT. Reads prepare a SELECT, resolve each column by name and rebuild
 * entities field by field. Every call runs inside performSuspending, read-only for queries and in
 * a write transaction for upsert and deleteAll. Each prepared statement is closed in a finally
 * block. Nullable columns are written with bindNull and read back through isNull, so null survives
 * the round trip.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.soltevik.echotime.data.entity.VideoNoteEntity
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class VideoNoteDao_Impl(
  __db: RoomDatabase,
) : VideoNoteDao {
  /**
   * The database passed to every performSuspending call in this class.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every upsert. Its column list and bind indices 1 to 15 must stay in
   * the same order; a shift would store values in the wrong columns, with no error wherever the
   * types happen to fit.
   */
  private val __insertAdapterOfVideoNoteEntity: EntityInsertAdapter<VideoNoteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfVideoNoteEntity = object : EntityInsertAdapter<VideoNoteEntity>() {
      // OR REPLACE deletes a row that conflicts on a unique key and inserts the new one, so
      // nothing from the old row is kept; createdAt, for example, comes from the entity passed in.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `video_note` (`videoKey`,`volumeName`,`mediaStoreId`,`contentUri`,`displayName`,`dateTaken`,`dateModified`,`dateAdded`,`size`,`mimeType`,`durationMillis`,`noteText`,`createdAt`,`updatedAt`,`lastSeenAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VideoNoteEntity) {
        statement.bindText(1, entity.videoKey)
        statement.bindText(2, entity.volumeName)
        statement.bindLong(3, entity.mediaStoreId)
        statement.bindText(4, entity.contentUri)
        statement.bindText(5, entity.displayName)
        // The five nullable fields (dateTaken, dateModified, dateAdded, durationMillis and
        // lastSeenAt) are bound as SQL NULL when absent rather than as a number, so reads can tell
        // a missing value from 0.
        val _tmpDateTaken: Long? = entity.dateTaken
        if (_tmpDateTaken == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDateTaken)
        }
        val _tmpDateModified: Long? = entity.dateModified
        if (_tmpDateModified == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDateModified)
        }
        val _tmpDateAdded: Long? = entity.dateAdded
        if (_tmpDateAdded == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDateAdded)
        }
        // size, createdAt and updatedAt are non-null in the entity, so they are bound directly.
        statement.bindLong(9, entity.size)
        statement.bindText(10, entity.mimeType)
        val _tmpDurationMillis: Long? = entity.durationMillis
        if (_tmpDurationMillis == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpDurationMillis)
        }
        statement.bindText(12, entity.noteText)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
        val _tmpLastSeenAt: Long? = entity.lastSeenAt
        if (_tmpLastSeenAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpLastSeenAt)
        }
      }
    }
  }

  /**
   * Inserts or replaces one note in a write transaction; the row id from the adapter is not
   * returned to the caller.
   */
  public override suspend fun upsert(entity: VideoNoteEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfVideoNoteEntity.insert(_connection, entity)
  }

  /**
   * Returns every note with no ORDER BY, so callers must not rely on the order of the list.
   */
  public override suspend fun getAll(): List<VideoNoteEntity> {
    val _sql: String = "SELECT * FROM video_note"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name once, before the loop, so the SELECT * column order does
        // not matter; a renamed or missing column throws here.
        val _columnIndexOfVideoKey: Int = getColumnIndexOrThrow(_stmt, "videoKey")
        val _columnIndexOfVolumeName: Int = getColumnIndexOrThrow(_stmt, "volumeName")
        val _columnIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
        val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDateTaken: Int = getColumnIndexOrThrow(_stmt, "dateTaken")
        val _columnIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
        val _columnIndexOfDateAdded: Int = getColumnIndexOrThrow(_stmt, "dateAdded")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<VideoNoteEntity> = mutableListOf()
        // Each step yields one row, and the loop ends when step returns false, so an empty table
        // gives an empty list.
        while (_stmt.step()) {
          val _item: VideoNoteEntity
          val _tmpVideoKey: String
          _tmpVideoKey = _stmt.getText(_columnIndexOfVideoKey)
          val _tmpVolumeName: String
          _tmpVolumeName = _stmt.getText(_columnIndexOfVolumeName)
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpContentUri: String
          _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          // getLong reports 0 for a NULL column, so isNull is checked first to keep null distinct
          // from a real zero; a row with no dateTaken comes back as null, not 0.
          val _tmpDateTaken: Long?
          if (_stmt.isNull(_columnIndexOfDateTaken)) {
            _tmpDateTaken = null
          } else {
            _tmpDateTaken = _stmt.getLong(_columnIndexOfDateTaken)
          }
          val _tmpDateModified: Long?
          if (_stmt.isNull(_columnIndexOfDateModified)) {
            _tmpDateModified = null
          } else {
            _tmpDateModified = _stmt.getLong(_columnIndexOfDateModified)
          }
          val _tmpDateAdded: Long?
          if (_stmt.isNull(_columnIndexOfDateAdded)) {
            _tmpDateAdded = null
          } else {
            _tmpDateAdded = _stmt.getLong(_columnIndexOfDateAdded)
          }
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpNoteText: String
          _tmpNoteText = _stmt.getText(_columnIndexOfNoteText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLastSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSeenAt)) {
            _tmpLastSeenAt = null
          } else {
            _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          }
          // The arguments are positional and follow the same field order as the insert's column
          // list.
          _item = VideoNoteEntity(_tmpVideoKey,_tmpVolumeName,_tmpMediaStoreId,_tmpContentUri,_tmpDisplayName,_tmpDateTaken,_tmpDateModified,_tmpDateAdded,_tmpSize,_tmpMimeType,_tmpDurationMillis,_tmpNoteText,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a note by exact videoKey. The key is bound before the column lookups, which only read
   * the result's column names.
   */
  public override suspend fun get(videoKey: String): VideoNoteEntity? {
    val _sql: String = "SELECT * FROM video_note WHERE videoKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, videoKey)
        val _columnIndexOfVideoKey: Int = getColumnIndexOrThrow(_stmt, "videoKey")
        val _columnIndexOfVolumeName: Int = getColumnIndexOrThrow(_stmt, "volumeName")
        val _columnIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
        val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDateTaken: Int = getColumnIndexOrThrow(_stmt, "dateTaken")
        val _columnIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
        val _columnIndexOfDateAdded: Int = getColumnIndexOrThrow(_stmt, "dateAdded")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: VideoNoteEntity?
        if (_stmt.step()) {
          val _tmpVideoKey: String
          _tmpVideoKey = _stmt.getText(_columnIndexOfVideoKey)
          val _tmpVolumeName: String
          _tmpVolumeName = _stmt.getText(_columnIndexOfVolumeName)
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpContentUri: String
          _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          // Null handling is the same as in getAll: isNull is checked first, because getLong would
          // report 0 for NULL.
          val _tmpDateTaken: Long?
          if (_stmt.isNull(_columnIndexOfDateTaken)) {
            _tmpDateTaken = null
          } else {
            _tmpDateTaken = _stmt.getLong(_columnIndexOfDateTaken)
          }
          val _tmpDateModified: Long?
          if (_stmt.isNull(_columnIndexOfDateModified)) {
            _tmpDateModified = null
          } else {
            _tmpDateModified = _stmt.getLong(_columnIndexOfDateModified)
          }
          val _tmpDateAdded: Long?
          if (_stmt.isNull(_columnIndexOfDateAdded)) {
            _tmpDateAdded = null
          } else {
            _tmpDateAdded = _stmt.getLong(_columnIndexOfDateAdded)
          }
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpNoteText: String
          _tmpNoteText = _stmt.getText(_columnIndexOfNoteText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLastSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSeenAt)) {
            _tmpLastSeenAt = null
          } else {
            _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          }
          _result = VideoNoteEntity(_tmpVideoKey,_tmpVolumeName,_tmpMediaStoreId,_tmpContentUri,_tmpDisplayName,_tmpDateTaken,_tmpDateModified,_tmpDateAdded,_tmpSize,_tmpMimeType,_tmpDurationMillis,_tmpNoteText,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastSeenAt)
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
   * One placeholder is built per key: two keys give "DELETE FROM video_note WHERE videoKey IN
   * (?,?)", with the keys bound at 1 and 2. An empty list gives "IN ()", which SQLite accepts and
   * which deletes nothing.
   */
  public override suspend fun deleteAll(videoKeys: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM video_note WHERE videoKey IN (")
    val _inputSize: Int = videoKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in videoKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE inside the write transaction; its Boolean result is
        // dropped.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to a Long, a Long? or a String, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
