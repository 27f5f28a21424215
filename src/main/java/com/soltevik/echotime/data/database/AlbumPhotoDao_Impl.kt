/*
 * Implements AlbumPhotoDao on top of a RoomDatabase. Each method runs inside performSuspending,
 * which supplies a connection. The method prepares a statement, binds arguments by 1-based index,
 * steps through the rows and closes the statement in a finally block. Inserts go through an
 * adapter built once in init using INSERT OR IGNORE. The two delete methods build their IN list on
 * each call, with one placeholder per key. Reads pass isReadOnly true, and writes pass
 * inTransaction true.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.soltevik.echotime.data.entity.AlbumPhotoEntity

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "LocalVariableName", "RemoveExplicitTypeArguments") public class AlbumPhotoDao_Impl(
  __db: RoomDatabase,
) : AlbumPhotoDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertAll call.
   */
  private val __insertAdapterOfAlbumPhotoEntity: EntityInsertAdapter<AlbumPhotoEntity>
    init {
      this.__db = __db
      this.__insertAdapterOfAlbumPhotoEntity = object : EntityInsertAdapter<AlbumPhotoEntity>() {
        protected override fun createQuery(): String =
            "INSERT OR IGNORE INTO `album_photo` (`albumId`,`photoKey`,`createdAt`) VALUES (?,?,?)"

        // Bind positions must match the column order in createQuery: albumId at 1, photoKey at 2,
        // createdAt at 3.
        protected override fun bind(statement: SQLiteStatement, entity: AlbumPhotoEntity) {
          statement.bindLong(1, entity.albumId)
          statement.bindText(2, entity.photoKey)
          statement.bindLong(3, entity.createdAt)
        }
      }
    }

  /**
   * Returns one row id per entity, in the same order as the input list.
   */
  public override suspend fun insertAll(entities: List<AlbumPhotoEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumPhotoEntity.insertAndReturnIdsList(_connection, entities)
  }

  public override suspend fun getAll(): List<AlbumPhotoEntity> {
    val _sql: String = "SELECT * FROM album_photo"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the column order of SELECT * does not matter. A
        // missing column throws an exception instead of being read from the wrong index.
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfPhotoKey: Int = getColumnIndexOrThrow(_stmt, "photoKey")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<AlbumPhotoEntity> = mutableListOf()
        // step returns false once the rows run out, so an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: AlbumPhotoEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpPhotoKey: String
          _tmpPhotoKey = _stmt.getText(_columnIndexOfPhotoKey)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = AlbumPhotoEntity(_tmpAlbumId,_tmpPhotoKey,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getPhotoKeys(albumId: Long): List<String> {
    val _sql: String = "SELECT photoKey FROM album_photo WHERE albumId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is correct because the query selects only photoKey.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removeFromAlbum(albumId: Long, photoKeys: List<String>): Unit {
    // The SQL is built on each call because the number of placeholders depends on the list size.
    // For example, three keys give "IN (?,?,?)".
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM album_photo WHERE albumId = ? AND photoKey IN (")
    val _inputSize: Int = photoKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        // albumId takes index 1, so the keys start at 2. For keys [a, b], a binds at 2 and b binds
        // at 3.
        _argIndex = 2
        for (_item: String in photoKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE, and no rows are read back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removePhotoKeysFromAllAlbums(photoKeys: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM album_photo WHERE photoKey IN (")
    val _inputSize: Int = photoKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The keys start at index 1 here because the query has no other parameter.
        var _argIndex: Int = 1
        for (_item: String in photoKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps to a Long or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
