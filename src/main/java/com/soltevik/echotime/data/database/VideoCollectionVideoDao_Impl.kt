/*
 * Carries out VideoCollectionVideoDao on the video_collection_video table, whose rows link a
 * collectionId to a videoKey with a createdAt time. Each method runs its SQL inside
 * performSuspending, which supplies a connection. Each method prepares one statement and closes it
 * in a finally block, whether the work succeeds or throws. Reads run read-only with no
 * transaction, while inserts and deletes run writable inside a transaction, so a failing batch
 * rolls back as a whole. The insert adapter built in init is the only state shared besides the
 * database.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.soltevik.echotime.data.entity.VideoCollectionVideoEntity
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class VideoCollectionVideoDao_Impl(
  __db: RoomDatabase,
) : VideoCollectionVideoDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by insertAll; its column list and bind indices must stay in the same
   * order: collectionId, videoKey, createdAt.
   */
  private val __insertAdapterOfVideoCollectionVideoEntity:
      EntityInsertAdapter<VideoCollectionVideoEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfVideoCollectionVideoEntity = object :
        EntityInsertAdapter<VideoCollectionVideoEntity>() {
      // OR IGNORE skips a row that would break a uniqueness constraint instead of failing the
      // whole batch.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `video_collection_video` (`collectionId`,`videoKey`,`createdAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VideoCollectionVideoEntity) {
        statement.bindLong(1, entity.collectionId)
        statement.bindText(2, entity.videoKey)
        statement.bindLong(3, entity.createdAt)
      }
    }
  }

  /**
   * Inserts the entities in list order and returns one row id per entity; an empty list inserts
   * nothing and returns an empty list.
   */
  public override suspend fun insertAll(entities: List<VideoCollectionVideoEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoCollectionVideoEntity.insertAndReturnIdsList(_connection, entities)
  }

  public override suspend fun getAll(): List<VideoCollectionVideoEntity> {
    val _sql: String = "SELECT * FROM video_collection_video"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are resolved by name, so the column order of SELECT * does not matter; a missing
        // column throws before any row is read.
        val _columnIndexOfCollectionId: Int = getColumnIndexOrThrow(_stmt, "collectionId")
        val _columnIndexOfVideoKey: Int = getColumnIndexOrThrow(_stmt, "videoKey")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<VideoCollectionVideoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoCollectionVideoEntity
          val _tmpCollectionId: Long
          _tmpCollectionId = _stmt.getLong(_columnIndexOfCollectionId)
          val _tmpVideoKey: String
          _tmpVideoKey = _stmt.getText(_columnIndexOfVideoKey)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = VideoCollectionVideoEntity(_tmpCollectionId,_tmpVideoKey,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getVideoKeys(collectionId: Long): List<String> {
    // Keys come oldest first by createdAt; rows with equal createdAt have no guaranteed relative
    // order.
    val _sql: String = "SELECT videoKey FROM video_collection_video WHERE collectionId = ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, collectionId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only videoKey is selected, so it is always at index 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes keys from one collection only. One placeholder is appended per key: three keys give
   * "IN (?,?,?)", with collectionId bound at 1 and the keys at 2, 3 and 4. An empty list gives "IN
   * ()", which SQLite accepts and which matches no row.
   */
  public override suspend fun removeFromCollection(collectionId: Long, videoKeys: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM video_collection_video WHERE collectionId = ? AND videoKey IN (")
    val _inputSize: Int = videoKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, collectionId)
        _argIndex = 2
        for (_item: String in videoKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE; it yields no rows, so its result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same placeholder scheme as removeFromCollection but has no collection filter, so
   * every link for each listed key is removed; keys are bound from index 1.
   */
  public override suspend fun removeVideoKeysFromAllCollections(videoKeys: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM video_collection_video WHERE videoKey IN (")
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
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is a Long or a String, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
