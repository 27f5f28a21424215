/*
 * Stores and reads photo note rows in the photo_note table through a RoomDatabase, with every
 * operation run inside performSuspending. Writes use one insert adapter that binds all 22 columns
 * in a fixed order and, being INSERT OR REPLACE, swaps out any row that conflicts on a unique or
 * primary key. Reads prepare a SELECT, resolve each column index by name, then step through the
 * rows and turn each one into a PhotoNoteEntity, mapping SQL NULL to Kotlin null for the nullable
 * fields. updateFingerprintMetadata changes a row only when its key, current MediaStore id and
 * file size all still match, and it keeps stored values where the passed ones are null.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.soltevik.echotime.data.entity.PhotoNoteEntity
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PhotoNoteDao_Impl(
  __db: RoomDatabase,
) : PhotoNoteDao {
  /**
   * Every query and write in this class runs against this database, passed to performSuspending
   * together with a read-only flag and a transaction flag.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by upsert and upsertAll, so the single-row and list writes use
   * the same SQL and the same binding.
   */
  private val __insertAdapterOfPhotoNoteEntity: EntityInsertAdapter<PhotoNoteEntity>
  init {
    this.__db = __db
    // The column list in createQuery and the indices used in bind must stay in the same order,
    // because placeholder n receives whatever is bound at index n; adding a column means changing
    // both places together.
    this.__insertAdapterOfPhotoNoteEntity = object : EntityInsertAdapter<PhotoNoteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `photo_note` (`photoKey`,`volumeName`,`mediaStoreId`,`currentMediaStoreId`,`contentUri`,`displayName`,`dateTaken`,`dateModified`,`dateAdded`,`size`,`fileSize`,`contentHash`,`exifDateTimeOriginal`,`width`,`height`,`mimeType`,`noteText`,`createdAt`,`updatedAt`,`lastSeenAt`,`missingSince`,`firstSeenAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indices are 1-based. Non-null properties are bound directly. Each nullable property binds
      // SQL NULL when it is null, so the column stores NULL instead of a zero or empty value.
      protected override fun bind(statement: SQLiteStatement, entity: PhotoNoteEntity) {
        statement.bindText(1, entity.photoKey)
        statement.bindText(2, entity.volumeName)
        statement.bindLong(3, entity.mediaStoreId)
        statement.bindLong(4, entity.currentMediaStoreId)
        statement.bindText(5, entity.contentUri)
        statement.bindText(6, entity.displayName)
        val _tmpdateTaken: Long? = entity.dateTaken
        if (_tmpdateTaken == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpdateTaken)
        }
        val _tmpdateModified: Long? = entity.dateModified
        if (_tmpdateModified == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpdateModified)
        }
        val _tmpdateAdded: Long? = entity.dateAdded
        if (_tmpdateAdded == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpdateAdded)
        }
        statement.bindLong(10, entity.size)
        statement.bindLong(11, entity.fileSize)
        val _tmpcontentHash: String? = entity.contentHash
        if (_tmpcontentHash == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpcontentHash)
        }
        val _tmpexifDateTimeOriginal: Long? = entity.exifDateTimeOriginal
        if (_tmpexifDateTimeOriginal == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpexifDateTimeOriginal)
        }
        val _tmpwidth: Int? = entity.width
        if (_tmpwidth == null) {
          statement.bindNull(14)
        } else {
          // Width and height are Int in the entity but are bound as Long; the read paths turn them
          // back into Int with toInt.
          statement.bindLong(14, _tmpwidth.toLong())
        }
        val _tmpheight: Int? = entity.height
        if (_tmpheight == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpheight.toLong())
        }
        statement.bindText(16, entity.mimeType)
        statement.bindText(17, entity.noteText)
        statement.bindLong(18, entity.createdAt)
        statement.bindLong(19, entity.updatedAt)
        val _tmplastSeenAt: Long? = entity.lastSeenAt
        if (_tmplastSeenAt == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmplastSeenAt)
        }
        val _tmpmissingSince: Long? = entity.missingSince
        if (_tmpmissingSince == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpmissingSince)
        }
        val _tmpfirstSeenAt: Long? = entity.firstSeenAt
        if (_tmpfirstSeenAt == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpfirstSeenAt)
        }
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction. Because the statement is INSERT OR
   * REPLACE, a row with a conflicting key is removed and the new one written in full, so every
   * column, including noteText and createdAt, takes the entity's value rather than being merged
   * with the old row.
   */
  public override suspend fun upsert(entity: PhotoNoteEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPhotoNoteEntity.insert(_connection, entity)
  }

  /**
   * Writes the whole list inside one transaction, so an exception on any row propagates out of
   * performSuspending instead of leaving the caller with only part of the list saved. An empty
   * list writes nothing.
   */
  public override suspend fun upsertAll(entities: List<PhotoNoteEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPhotoNoteEntity.insert(_connection, entities)
  }

  /**
   * Returns every row in no defined order, since the query has no ORDER BY. An empty table gives
   * an empty list.
   */
  public override suspend fun getAll(): List<PhotoNoteEntity> {
    val _sql: String = "SELECT * FROM photo_note"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name, so the column order that SELECT * produces does not
        // matter; if a named column is missing from the result, getColumnIndexOrThrow throws and
        // the read fails.
        val _columnIndexOfPhotoKey: Int = getColumnIndexOrThrow(_stmt, "photoKey")
        val _columnIndexOfVolumeName: Int = getColumnIndexOrThrow(_stmt, "volumeName")
        val _columnIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
        val _columnIndexOfCurrentMediaStoreId: Int = getColumnIndexOrThrow(_stmt,
            "currentMediaStoreId")
        val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDateTaken: Int = getColumnIndexOrThrow(_stmt, "dateTaken")
        val _columnIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
        val _columnIndexOfDateAdded: Int = getColumnIndexOrThrow(_stmt, "dateAdded")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfExifDateTimeOriginal: Int = getColumnIndexOrThrow(_stmt,
            "exifDateTimeOriginal")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _columnIndexOfFirstSeenAt: Int = getColumnIndexOrThrow(_stmt, "firstSeenAt")
        val _result: MutableList<PhotoNoteEntity> = mutableListOf()
        // step() moves to the next row and returns false once the rows run out, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: PhotoNoteEntity
          val _tmpPhotoKey: String
          _tmpPhotoKey = _stmt.getText(_columnIndexOfPhotoKey)
          val _tmpVolumeName: String
          _tmpVolumeName = _stmt.getText(_columnIndexOfVolumeName)
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpCurrentMediaStoreId: Long
          _tmpCurrentMediaStoreId = _stmt.getLong(_columnIndexOfCurrentMediaStoreId)
          val _tmpContentUri: String
          _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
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
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpContentHash: String?
          if (_stmt.isNull(_columnIndexOfContentHash)) {
            _tmpContentHash = null
          } else {
            _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          }
          val _tmpExifDateTimeOriginal: Long?
          if (_stmt.isNull(_columnIndexOfExifDateTimeOriginal)) {
            _tmpExifDateTimeOriginal = null
          } else {
            _tmpExifDateTimeOriginal = _stmt.getLong(_columnIndexOfExifDateTimeOriginal)
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            // The column holds a 64-bit integer. toInt narrows it back to the Int type that bind
            // widened it from.
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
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
          val _tmpMissingSince: Long?
          if (_stmt.isNull(_columnIndexOfMissingSince)) {
            _tmpMissingSince = null
          } else {
            _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          }
          val _tmpFirstSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfFirstSeenAt)) {
            _tmpFirstSeenAt = null
          } else {
            _tmpFirstSeenAt = _stmt.getLong(_columnIndexOfFirstSeenAt)
          }
          // The arguments are positional, so their order must match the PhotoNoteEntity
          // constructor parameters exactly; a swap between two fields of the same type would still
          // compile.
          _item =
              PhotoNoteEntity(_tmpPhotoKey,_tmpVolumeName,_tmpMediaStoreId,_tmpCurrentMediaStoreId,_tmpContentUri,_tmpDisplayName,_tmpDateTaken,_tmpDateModified,_tmpDateAdded,_tmpSize,_tmpFileSize,_tmpContentHash,_tmpExifDateTimeOriginal,_tmpWidth,_tmpHeight,_tmpMimeType,_tmpNoteText,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastSeenAt,_tmpMissingSince,_tmpFirstSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the key to the single placeholder and returns the matching row, or null when no row has
   * that photoKey.
   */
  public override suspend fun get(photoKey: String): PhotoNoteEntity? {
    val _sql: String = "SELECT * FROM photo_note WHERE photoKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, photoKey)
        val _columnIndexOfPhotoKey: Int = getColumnIndexOrThrow(_stmt, "photoKey")
        val _columnIndexOfVolumeName: Int = getColumnIndexOrThrow(_stmt, "volumeName")
        val _columnIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
        val _columnIndexOfCurrentMediaStoreId: Int = getColumnIndexOrThrow(_stmt,
            "currentMediaStoreId")
        val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDateTaken: Int = getColumnIndexOrThrow(_stmt, "dateTaken")
        val _columnIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
        val _columnIndexOfDateAdded: Int = getColumnIndexOrThrow(_stmt, "dateAdded")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfExifDateTimeOriginal: Int = getColumnIndexOrThrow(_stmt,
            "exifDateTimeOriginal")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _columnIndexOfFirstSeenAt: Int = getColumnIndexOrThrow(_stmt, "firstSeenAt")
        val _result: PhotoNoteEntity?
        if (_stmt.step()) {
          val _tmpPhotoKey: String
          _tmpPhotoKey = _stmt.getText(_columnIndexOfPhotoKey)
          val _tmpVolumeName: String
          _tmpVolumeName = _stmt.getText(_columnIndexOfVolumeName)
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpCurrentMediaStoreId: Long
          _tmpCurrentMediaStoreId = _stmt.getLong(_columnIndexOfCurrentMediaStoreId)
          val _tmpContentUri: String
          _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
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
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpContentHash: String?
          if (_stmt.isNull(_columnIndexOfContentHash)) {
            _tmpContentHash = null
          } else {
            _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          }
          val _tmpExifDateTimeOriginal: Long?
          if (_stmt.isNull(_columnIndexOfExifDateTimeOriginal)) {
            _tmpExifDateTimeOriginal = null
          } else {
            _tmpExifDateTimeOriginal = _stmt.getLong(_columnIndexOfExifDateTimeOriginal)
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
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
          val _tmpMissingSince: Long?
          if (_stmt.isNull(_columnIndexOfMissingSince)) {
            _tmpMissingSince = null
          } else {
            _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          }
          val _tmpFirstSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfFirstSeenAt)) {
            _tmpFirstSeenAt = null
          } else {
            _tmpFirstSeenAt = _stmt.getLong(_columnIndexOfFirstSeenAt)
          }
          _result =
              PhotoNoteEntity(_tmpPhotoKey,_tmpVolumeName,_tmpMediaStoreId,_tmpCurrentMediaStoreId,_tmpContentUri,_tmpDisplayName,_tmpDateTaken,_tmpDateModified,_tmpDateAdded,_tmpSize,_tmpFileSize,_tmpContentHash,_tmpExifDateTimeOriginal,_tmpWidth,_tmpHeight,_tmpMimeType,_tmpNoteText,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastSeenAt,_tmpMissingSince,_tmpFirstSeenAt)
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
   * Runs as a write transaction. Deleting a key that has no row changes nothing and does not
   * throw.
   */
  public override suspend fun delete(photoKey: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM photo_note WHERE photoKey = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, photoKey)
      // step() executes the DELETE. Because the statement returns no rows, its result is not
      // needed, and use closes the statement afterwards.
      _stmt.step()
    }
  }

  /**
   * Builds the IN list when the method is called, one placeholder per key, because a single
   * placeholder cannot take a list. For example, three keys give "IN (?,?,?)", bound at indices 1,
   * 2 and 3.
   */
  public override suspend fun deleteAll(photoKeys: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM photo_note WHERE photoKey IN (")
    val _inputSize: Int = photoKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Keys are bound in list order, and _argIndex advances once per key so it stays aligned with
      // the placeholders that appendPlaceholders wrote.
      for (_item: String in photoKeys) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Refreshes the fingerprint fields of one row. Each COALESCE(?, column) keeps the stored value
   * when the argument is null, so null means "leave as is" and can never clear a field. lastSeenAt
   * is always overwritten. The WHERE clause also requires currentMediaStoreId and fileSize to
   * match, so a row whose file has a different id or size is left untouched, and the method gives
   * no sign of it. Example: contentHash null and width 4000 keeps the old hash and sets width to
   * 4000.
   */
  public override suspend fun updateFingerprintMetadata(
    photoKey: String,
    currentMediaStoreId: Long,
    fileSize: Long,
    contentHash: String?,
    exifDateTimeOriginal: Long?,
    width: Int?,
    height: Int?,
    lastSeenAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "\n        UPDATE photo_note\n        SET\n            contentHash = COALESCE(?, contentHash),\n            exifDateTimeOriginal = COALESCE(?, exifDateTimeOriginal),\n            width = COALESCE(?, width),\n            height = COALESCE(?, height),\n            lastSeenAt = ?\n        WHERE photoKey = ?\n            AND currentMediaStoreId = ?\n            AND fileSize = ?\n        "
    // Indices 1 to 8 follow the order of the placeholders in the SQL: the four COALESCE values,
    // then lastSeenAt, then the three WHERE values. Reordering the SQL means renumbering these
    // binds.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Binding NULL here makes COALESCE fall back to the value already stored in contentHash. The
      // same applies to the three fields that follow.
      if (contentHash == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, contentHash)
      }
      _argIndex = 2
      if (exifDateTimeOriginal == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, exifDateTimeOriginal)
      }
      _argIndex = 3
      if (width == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, width.toLong())
      }
      _argIndex = 4
      if (height == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, height.toLong())
      }
      _argIndex = 5
      _stmt.bindLong(_argIndex, lastSeenAt)
      _argIndex = 6
      _stmt.bindText(_argIndex, photoKey)
      _argIndex = 7
      _stmt.bindLong(_argIndex, currentMediaStoreId)
      _argIndex = 8
      _stmt.bindLong(_argIndex, fileSize)
      // step() executes the UPDATE. The number of rows changed is not returned.
      _stmt.step()
    }
  }

  /**
   * The empty list says this DAO needs no type converter classes; every column binds directly as
   * text or as an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
