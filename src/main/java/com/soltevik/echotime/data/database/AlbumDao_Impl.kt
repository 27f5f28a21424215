/*
 * Runs AlbumDao's calls as SQL on the album table. Every method goes through performSuspending:
 * reads are marked read-only and run without a transaction, and writes run inside a transaction.
 * Each query prepares its statement on the connection it is given and closes it in finally.
 * Inserts share one EntityInsertAdapter built in the constructor.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.soltevik.echotime.data.entity.AlbumEntity
import kotlin.reflect.KClass

/**
 * Room-style implementation of AlbumDao over the album table.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AlbumDao_Impl(
  __db: RoomDatabase,
) : AlbumDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert. It holds the insert SQL and the binding of an
   * AlbumEntity's fields to its placeholders.
   */
  private val __insertAdapterOfAlbumEntity: EntityInsertAdapter<AlbumEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAlbumEntity = object : EntityInsertAdapter<AlbumEntity>() {
      // OR ABORT makes a duplicate albumName fail the insert. nullif turns albumId 0 into NULL, so
      // SQLite assigns the next id.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `album` (`albumId`,`albumName`,`createdAt`,`updatedAt`,`sortOrder`) VALUES (nullif(?, 0),?,?,?,?)"

      // Indexes 1 to 5 follow the column list in createQuery. sortOrder is widened from Int to
      // Long because bindLong takes a Long.
      protected override fun bind(statement: SQLiteStatement, entity: AlbumEntity) {
        statement.bindLong(1, entity.albumId)
        statement.bindText(2, entity.albumName)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.updatedAt)
        statement.bindLong(5, entity.sortOrder.toLong())
      }
    }
  }

  /**
   * Returns the rowid of the new row, so an entity built with albumId 0 gets back the id SQLite
   * assigned to it.
   */
  public override suspend fun insert(entity: AlbumEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAlbumEntity.insertAndReturnId(_connection, entity)
  }

  public override suspend fun getAll(): List<AlbumEntity> {
    // The most recently updated album comes first, so renaming an album moves it to the top. An
    // empty table gives an empty list.
    val _sql: String = "SELECT * FROM album ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop, so the column order of
        // SELECT * does not matter. A missing column throws.
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfAlbumName: Int = getColumnIndexOrThrow(_stmt, "albumName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<AlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpAlbumName: String
          _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSortOrder: Int
          // sortOrder is read as a Long and narrowed to Int, the reverse of the widening done when
          // binding.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = AlbumEntity(_tmpAlbumId,_tmpAlbumName,_tmpCreatedAt,_tmpUpdatedAt,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Steps only once, so at most one row becomes an AlbumEntity. No match returns null.
   */
  public override suspend fun get(albumId: Long): AlbumEntity? {
    val _sql: String = "SELECT * FROM album WHERE albumId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfAlbumName: Int = getColumnIndexOrThrow(_stmt, "albumName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: AlbumEntity?
        if (_stmt.step()) {
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpAlbumName: String
          _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _result = AlbumEntity(_tmpAlbumId,_tmpAlbumName,_tmpCreatedAt,_tmpUpdatedAt,_tmpSortOrder)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countByName(albumName: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM album WHERE albumName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, albumName)
        val _result: Int
        // COUNT(*) yields one row even when nothing matches, so the count is read from column 0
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
   * An id with no row deletes nothing and raises no error. Nothing is returned, so callers cannot
   * tell the two cases apart.
   */
  public override suspend fun delete(albumId: Long) {
    val _sql: String = "DELETE FROM album WHERE albumId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        // album_photo rows of this album go with it through ON DELETE CASCADE.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes the name and updatedAt together in one statement. The Int result is the number of rows
   * changed, which is 0 when no album has this albumId.
   */
  public override suspend fun rename(
    albumId: Long,
    albumName: String,
    updatedAt: Long,
  ): Int {
    val _sql: String = "UPDATE album SET albumName = ?, updatedAt = ? WHERE albumId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, albumName)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, albumId)
        _stmt.step()
        // Reads the change count of the connection's last statement, so it must follow step on
        // this same connection before anything else runs on it.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed: every column maps directly to a Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
