/*
 * Reads and writes PlaceEntry rows in the media_place table through a RoomDatabase. Single-row
 * upserts go through an insert adapter built once in init, whose SQL and bind order must match
 * column for column. get and all prepare SELECT statements, find each column by name and map rows
 * back into PlaceEntry objects. saveAutomatic and delete run the PlaceDao bodies inside one Room
 * transaction, and deleteBatch builds an IN list sized to its input.
 */
package com.soltevik.echotime.data.places

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class PlaceDao_Impl(
  __db: RoomDatabase,
) : PlaceDao {
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by every upsert call; it holds the INSERT text and the mapping
   * from PlaceEntry fields to its eleven parameters.
   */
  private val __insertAdapterOfPlaceEntry: EntityInsertAdapter<PlaceEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfPlaceEntry = object : EntityInsertAdapter<PlaceEntry>() {
      // OR REPLACE makes a write with an existing id remove the old row and insert the new one, so
      // every column, manual and retryAt included, takes the passed entry's values instead of
      // being merged.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `media_place` (`id`,`revision`,`status`,`latitude`,`longitude`,`cityId`,`cityName`,`placeId`,`placeName`,`manual`,`retryAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 11 follow the column order in createQuery; moving a column in one
      // place but not the other stores values under the wrong column.
      protected override fun bind(statement: SQLiteStatement, entity: PlaceEntry) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.revision)
        statement.bindText(3, entity.status)
        // Nullable coordinates are bound as SQL NULL, not 0.0, so get and all can tell an unknown
        // location from one at zero.
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(4)
        } else {
          statement.bindDouble(4, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLongitude)
        }
        statement.bindText(6, entity.cityId)
        statement.bindText(7, entity.cityName)
        statement.bindText(8, entity.placeId)
        statement.bindText(9, entity.placeName)
        // SQLite has no boolean type, so manual is stored as 1 or 0; the readers below treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.manual) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.retryAt)
      }
    }
  }

  /**
   * The flags mark the work as a write and run it inside a transaction; the adapter binds entry
   * and executes the single INSERT OR REPLACE.
   */
  public override suspend fun upsert(entry: PlaceEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaceEntry.insert(_connection, entry)
  }

  public override suspend fun saveAutomatic(entry: PlaceEntry): PlaceEntry {
    // The PlaceDao body runs inside one transaction, so its reads and writes commit together or
    // roll back together if it throws, and its returned entry is passed straight back.
    val _result: PlaceEntry = performInTransactionSuspending(__db) {
      return@performInTransactionSuspending super@PlaceDao_Impl.saveAutomatic(entry)
    }
    return _result
  }

  public override suspend fun delete(ids: List<String>): Unit {
    // Same wrapping for delete: the interface body for ids runs as one transaction.
    performInTransactionSuspending(__db) {
      super@PlaceDao_Impl.delete(ids)
    }
  }

  public override suspend fun get(id: String): PlaceEntry? {
    val _sql: String = "SELECT * FROM media_place WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are looked up by name because SELECT * returns the table's column order; a
        // column missing from the table makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfCityId: Int = getColumnIndexOrThrow(_stmt, "cityId")
        val _columnIndexOfCityName: Int = getColumnIndexOrThrow(_stmt, "cityName")
        val _columnIndexOfPlaceId: Int = getColumnIndexOrThrow(_stmt, "placeId")
        val _columnIndexOfPlaceName: Int = getColumnIndexOrThrow(_stmt, "placeName")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfRetryAt: Int = getColumnIndexOrThrow(_stmt, "retryAt")
        val _result: PlaceEntry?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpCityId: String
          _tmpCityId = _stmt.getText(_columnIndexOfCityId)
          val _tmpCityName: String
          _tmpCityName = _stmt.getText(_columnIndexOfCityName)
          val _tmpPlaceId: String
          _tmpPlaceId = _stmt.getText(_columnIndexOfPlaceId)
          val _tmpPlaceName: String
          _tmpPlaceName = _stmt.getText(_columnIndexOfPlaceName)
          val _tmpManual: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManual).toInt()
          _tmpManual = _tmp != 0
          val _tmpRetryAt: Long
          _tmpRetryAt = _stmt.getLong(_columnIndexOfRetryAt)
          _result = PlaceEntry(_tmpId,_tmpRevision,_tmpStatus,_tmpLatitude,_tmpLongitude,_tmpCityId,_tmpCityName,_tmpPlaceId,_tmpPlaceName,_tmpManual,_tmpRetryAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when binding or mapping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<PlaceEntry> {
    val _sql: String = "SELECT * FROM media_place"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfCityId: Int = getColumnIndexOrThrow(_stmt, "cityId")
        val _columnIndexOfCityName: Int = getColumnIndexOrThrow(_stmt, "cityName")
        val _columnIndexOfPlaceId: Int = getColumnIndexOrThrow(_stmt, "placeId")
        val _columnIndexOfPlaceName: Int = getColumnIndexOrThrow(_stmt, "placeName")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfRetryAt: Int = getColumnIndexOrThrow(_stmt, "retryAt")
        val _result: MutableList<PlaceEntry> = mutableListOf()
        // Each step yields one row until the result set ends; an empty table leaves the list
        // empty, and with no ORDER BY the row order is whatever SQLite returns.
        while (_stmt.step()) {
          val _item: PlaceEntry
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpCityId: String
          _tmpCityId = _stmt.getText(_columnIndexOfCityId)
          val _tmpCityName: String
          _tmpCityName = _stmt.getText(_columnIndexOfCityName)
          val _tmpPlaceId: String
          _tmpPlaceId = _stmt.getText(_columnIndexOfPlaceId)
          val _tmpPlaceName: String
          _tmpPlaceName = _stmt.getText(_columnIndexOfPlaceName)
          val _tmpManual: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManual).toInt()
          _tmpManual = _tmp != 0
          val _tmpRetryAt: Long
          _tmpRetryAt = _stmt.getLong(_columnIndexOfRetryAt)
          _item = PlaceEntry(_tmpId,_tmpRevision,_tmpStatus,_tmpLatitude,_tmpLongitude,_tmpCityId,_tmpCityName,_tmpPlaceId,_tmpPlaceName,_tmpManual,_tmpRetryAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteBatch(ids: List<String>): Unit {
    // The IN list holds one placeholder per id, so three ids give "DELETE FROM media_place WHERE
    // id IN (?,?,?)", and the loop below binds them at positions 1, 2 and 3.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM media_place WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step runs the DELETE; it returns no rows, so its result is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every PlaceEntry field maps straight to a SQLite type, so no type converter
     * classes are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
