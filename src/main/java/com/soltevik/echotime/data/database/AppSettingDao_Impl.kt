/*
 * Stores and reads string settings in the app_settings table, one row per key. upsert overwrites a
 * key inside a transaction, and get reads a single key. range and deleteRange act on the half-open
 * span from ≤ key < to, with keys compared as text, so a run of adjacent keys can be read or
 * cleared together. deleteIfUnchanged removes a key only while it still holds the given value.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.soltevik.echotime.data.entity.AppSettingEntity
import kotlin.reflect.KClass

/**
 * Room-style implementation of AppSettingDao over the app_settings table.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppSettingDao_Impl(
  __db: RoomDatabase,
) : AppSettingDao {
  private val __db: RoomDatabase

  /**
   * Created in init and used only by upsert.
   */
  private val __insertAdapterOfAppSettingEntity: EntityInsertAdapter<AppSettingEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAppSettingEntity = object : EntityInsertAdapter<AppSettingEntity>() {
      // REPLACE overwrites the row stored under the same key.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_settings` (`key`,`value`,`updatedAt`) VALUES (?,?,?)"

      // Binds key, value and updatedAt to placeholders 1 to 3, in the order of createQuery's
      // column list.
      protected override fun bind(statement: SQLiteStatement, entity: AppSettingEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
        statement.bindLong(3, entity.updatedAt)
      }
    }
  }

  /**
   * Returns the single row for key, or null when that key is not stored.
   */
  public override suspend fun get(key: String): AppSettingEntity? {
    val _sql: String = "SELECT * FROM app_settings WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: AppSettingEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = AppSettingEntity(_tmpKey,_tmpValue,_tmpUpdatedAt)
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
   * No id is returned. After this call, the row for entity.key holds entity's value and updatedAt.
   */
  public override suspend fun upsert(entity: AppSettingEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAppSettingEntity.insert(_connection, entity)
  }

  public override suspend fun range(from: String, to: String): List<AppSettingEntity> {
    // to is excluded: range("a", "b") returns "a" and "a.x" but not "b", sorted by key. A from
    // that is not below to gives an empty list.
    val _sql: String = "SELECT * FROM app_settings WHERE `key` >= ? AND `key` < ? ORDER BY `key`"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, from)
        _argIndex = 2
        _stmt.bindText(_argIndex, to)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<AppSettingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppSettingEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = AppSettingEntity(_tmpKey,_tmpValue,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteRange(from: String, to: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_settings WHERE `key` >= ? AND `key` < ?"
    // use closes the statement even if step throws, doing the job of the try/finally in the
    // reading methods.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, from)
      _argIndex = 2
      _stmt.bindText(_argIndex, to)
      _stmt.step()
    }
  }

  /**
   * Works as a compare-and-delete. If the value was changed after the caller read it, the WHERE
   * clause matches no row, the newer value stays, and no error is raised.
   */
  public override suspend fun deleteIfUnchanged(key: String, value: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_settings WHERE `key` = ? AND `value` = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _argIndex = 2
      _stmt.bindText(_argIndex, value)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No converters are needed, since every column is either text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
