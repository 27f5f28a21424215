/*
 * Defines the concrete Room database behind the app's eight tables: photo_note, video_note, album,
 * album_photo, video_collection, video_collection_video, app_settings and media_place. It also
 * supplies eight DAOs, each built on first use. When Room opens the file it goes through the
 * delegate from createOpenDelegate: a new file gets createAllTables, and an existing one is
 * checked by onValidateSchema against descriptions that must mirror the CREATE statements exactly.
 * onOpen turns on foreign keys before starting the invalidation tracker, so the two cascading link
 * tables lose their rows when an album or collection is deleted. Changing a table means editing
 * its CREATE statement, its validation block and the drop, tracker and clear lists together.
 */
package com.soltevik.echotime.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.soltevik.echotime.data.places.PlaceDao
import com.soltevik.echotime.data.places.PlaceDao_Impl
import kotlin.reflect.KClass

/**
 * Room subclass of EchoTimeDatabase that supplies the schema, open hooks and DAO instances; the
 * suppressions cover the casts of this to RoomDatabase in the DAO factories.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION"])
public class EchoTimeDatabase_Impl : EchoTimeDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to photoNoteDao() still
   * produce a single PhotoNoteDao_Impl bound to this database, and every later call reuses it.
   */
  private val _photoNoteDao: Lazy<PhotoNoteDao> = lazy {
    PhotoNoteDao_Impl(this as RoomDatabase)
  }

  private val _videoNoteDao: Lazy<VideoNoteDao> = lazy {
    VideoNoteDao_Impl(this as RoomDatabase)
  }

  private val _albumDao: Lazy<AlbumDao> = lazy {
    AlbumDao_Impl(this as RoomDatabase)
  }

  private val _albumPhotoDao: Lazy<AlbumPhotoDao> = lazy {
    AlbumPhotoDao_Impl(this as RoomDatabase)
  }

  private val _videoCollectionDao: Lazy<VideoCollectionDao> = lazy {
    VideoCollectionDao_Impl(this as RoomDatabase)
  }

  private val _videoCollectionVideoDao: Lazy<VideoCollectionVideoDao> = lazy {
    VideoCollectionVideoDao_Impl(this as RoomDatabase)
  }

  private val _appSettingDao: Lazy<AppSettingDao> = lazy {
    AppSettingDao_Impl(this as RoomDatabase)
  }

  /**
   * Built the same way as the other DAOs, although PlaceDao and its implementation come from the
   * places package rather than this one.
   */
  private val _placeDao: Lazy<PlaceDao> = lazy {
    PlaceDao_Impl(this as RoomDatabase)
  }

  /**
   * Room calls this once to get the object that drives creation, migration hooks and validation;
   * the delegate also carries the identity hash Room compares with room_master_table to decide
   * whether validation is needed.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 6 is the schema version. The same hash string is written into room_master_table by
    // createAllTables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "b0c4d6f5a1e2e86c2f3f0f5c8d7e6a41", "5d90320740c9d73913533d609070ee3d") {
      // Runs only for a brand-new file; IF NOT EXISTS means a rerun on a file that already has
      // these tables adds nothing and does not fail.
      public override fun createAllTables(connection: SQLiteConnection) {
        // photoKey is the text primary key; the columns without NOT NULL here are exactly the ones
        // validated below with notNull false, and the two lists must stay in step.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photo_note` (`photoKey` TEXT NOT NULL, `volumeName` TEXT NOT NULL, `mediaStoreId` INTEGER NOT NULL, `currentMediaStoreId` INTEGER NOT NULL, `contentUri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `dateTaken` INTEGER, `dateModified` INTEGER, `dateAdded` INTEGER, `size` INTEGER NOT NULL, `fileSize` INTEGER NOT NULL, `contentHash` TEXT, `exifDateTimeOriginal` INTEGER, `width` INTEGER, `height` INTEGER, `mimeType` TEXT NOT NULL, `noteText` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `lastSeenAt` INTEGER, `missingSince` INTEGER, `firstSeenAt` INTEGER, PRIMARY KEY(`photoKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_note` (`videoKey` TEXT NOT NULL, `volumeName` TEXT NOT NULL, `mediaStoreId` INTEGER NOT NULL, `contentUri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `dateTaken` INTEGER, `dateModified` INTEGER, `dateAdded` INTEGER, `size` INTEGER NOT NULL, `mimeType` TEXT NOT NULL, `durationMillis` INTEGER, `noteText` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `lastSeenAt` INTEGER, PRIMARY KEY(`videoKey`))")
        // AUTOINCREMENT keeps SQLite from reusing the albumId of a deleted album for a new one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album` (`albumId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `albumName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL)")
        // The unique index makes a second album with the same albumName violate a constraint, so
        // names stay distinct.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_album_albumName` ON `album` (`albumName`)")
        // Deleting an album removes its album_photo rows through ON DELETE CASCADE, but only on
        // connections where foreign_keys is on. photoKey has no foreign key, so a link row can
        // name a photo that photo_note does not hold.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_photo` (`albumId` INTEGER NOT NULL, `photoKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`albumId`, `photoKey`), FOREIGN KEY(`albumId`) REFERENCES `album`(`albumId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The composite primary key starts with albumId, so finding the albums of one photoKey
        // would scan the table without this separate index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_photo_photoKey` ON `album_photo` (`photoKey`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_collection` (`collectionId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `collectionName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_video_collection_collectionName` ON `video_collection` (`collectionName`)")
        // Same layout as album_photo: cascading on collection delete, with no foreign key from
        // videoKey to video_note.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_collection_video` (`collectionId` INTEGER NOT NULL, `videoKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`collectionId`, `videoKey`), FOREIGN KEY(`collectionId`) REFERENCES `video_collection`(`collectionId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_video_collection_video_videoKey` ON `video_collection_video` (`videoKey`)")
        // Key/value store; key as primary key allows at most one row per setting name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // latitude and longitude are the only nullable columns, so a place row can exist without
        // coordinates; the table has no indexes and no foreign keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_place` (`id` TEXT NOT NULL, `revision` TEXT NOT NULL, `status` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `cityId` TEXT NOT NULL, `cityName` TEXT NOT NULL, `placeId` TEXT NOT NULL, `placeName` TEXT NOT NULL, `manual` INTEGER NOT NULL, `retryAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room's bookkeeping table; the single row with id 42 holds the identity hash that later
        // opens compare against the hash passed to the delegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b0c4d6f5a1e2e86c2f3f0f5c8d7e6a41')")
      }

      // Room calls this when it rebuilds the file destructively; room_master_table is not dropped
      // here, and createAllTables then rewrites its row with INSERT OR REPLACE.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `photo_note`")
        connection.execSQL("DROP TABLE IF EXISTS `video_note`")
        connection.execSQL("DROP TABLE IF EXISTS `album`")
        connection.execSQL("DROP TABLE IF EXISTS `album_photo`")
        connection.execSQL("DROP TABLE IF EXISTS `video_collection`")
        connection.execSQL("DROP TABLE IF EXISTS `video_collection_video`")
        connection.execSQL("DROP TABLE IF EXISTS `app_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `media_place`")
      }

      // Nothing is seeded, so a new database starts with all eight tables empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection so observers of the tables listed in
        // createInvalidationTracker are told when they change.
        internalInitInvalidationTracker(connection)
      }

      // Removes the content-sync triggers Room keeps for FTS tables before a migration runs;
      // createAllTables declares no FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work after a migration; the result is still checked by onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables one at a time in a fixed order, building the expected description of
      // each and comparing it with what the file holds. The first mismatch ends the check, so a
      // failure report names only the earliest bad table in this order.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPhotoNote: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, notNull, position in the primary key (1 means
        // first key column, 0 means not part of the key), default value (none here) and where the
        // description came from.
        _columnsPhotoNote.put("photoKey", TableInfo.Column("photoKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("volumeName", TableInfo.Column("volumeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("mediaStoreId", TableInfo.Column("mediaStoreId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("currentMediaStoreId", TableInfo.Column("currentMediaStoreId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("contentUri", TableInfo.Column("contentUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false because dateTaken is declared without NOT NULL; flipping either side
        // alone makes validation fail.
        _columnsPhotoNote.put("dateTaken", TableInfo.Column("dateTaken", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("dateModified", TableInfo.Column("dateModified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("dateAdded", TableInfo.Column("dateAdded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("fileSize", TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("contentHash", TableInfo.Column("contentHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("exifDateTimeOriginal", TableInfo.Column("exifDateTimeOriginal", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("width", TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("height", TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("noteText", TableInfo.Column("noteText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("lastSeenAt", TableInfo.Column("lastSeenAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("missingSince", TableInfo.Column("missingSince", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoNote.put("firstSeenAt", TableInfo.Column("firstSeenAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean photo_note is expected to have no foreign keys and no indexes.
        val _foreignKeysPhotoNote: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhotoNote: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPhotoNote: TableInfo = TableInfo("photo_note", _columnsPhotoNote, _foreignKeysPhotoNote, _indicesPhotoNote)
        // read fetches the table's current columns, foreign keys and indexes from the open
        // connection.
        val _existingPhotoNote: TableInfo = read(connection, "photo_note")
        // Equality covers the table name, columns, foreign keys and indexes, so a difference in
        // nullability, type, key position or index breaks the match.
        if (!_infoPhotoNote.equals(_existingPhotoNote)) {
          // The message names the table and its entity class, then prints the expected and found
          // descriptions so a bad migration can be diagnosed.
          return RoomOpenDelegate.ValidationResult(false, """
              |photo_note(com.soltevik.echotime.data.entity.PhotoNoteEntity).
              | Expected:
              |""".trimMargin() + _infoPhotoNote + """
              |
              | Found:
              |""".trimMargin() + _existingPhotoNote)
        }
        val _columnsVideoNote: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // videoKey is the sole primary key column, matching PRIMARY KEY(`videoKey`) in the CREATE
        // statement.
        _columnsVideoNote.put("videoKey", TableInfo.Column("videoKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("volumeName", TableInfo.Column("volumeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("mediaStoreId", TableInfo.Column("mediaStoreId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("contentUri", TableInfo.Column("contentUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("dateTaken", TableInfo.Column("dateTaken", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("dateModified", TableInfo.Column("dateModified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("dateAdded", TableInfo.Column("dateAdded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("durationMillis", TableInfo.Column("durationMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("noteText", TableInfo.Column("noteText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoNote.put("lastSeenAt", TableInfo.Column("lastSeenAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoNote: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoNote: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoNote: TableInfo = TableInfo("video_note", _columnsVideoNote, _foreignKeysVideoNote, _indicesVideoNote)
        val _existingVideoNote: TableInfo = read(connection, "video_note")
        if (!_infoVideoNote.equals(_existingVideoNote)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |video_note(com.soltevik.echotime.data.entity.VideoNoteEntity).
              | Expected:
              |""".trimMargin() + _infoVideoNote + """
              |
              | Found:
              |""".trimMargin() + _existingVideoNote)
        }
        val _columnsAlbum: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks albumId as the whole primary key; the AUTOINCREMENT keyword itself is
        // not part of this description.
        _columnsAlbum.put("albumId", TableInfo.Column("albumId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbum.put("albumName", TableInfo.Column("albumName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbum.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbum.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbum.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbum: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbum: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders; unique true must match
        // the CREATE UNIQUE INDEX statement for album.
        _indicesAlbum.add(TableInfo.Index("index_album_albumName", true, listOf("albumName"), listOf("ASC")))
        val _infoAlbum: TableInfo = TableInfo("album", _columnsAlbum, _foreignKeysAlbum, _indicesAlbum)
        val _existingAlbum: TableInfo = read(connection, "album")
        if (!_infoAlbum.equals(_existingAlbum)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |album(com.soltevik.echotime.data.entity.AlbumEntity).
              | Expected:
              |""".trimMargin() + _infoAlbum + """
              |
              | Found:
              |""".trimMargin() + _existingAlbum)
        }
        val _columnsAlbumPhoto: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The key positions 1 and 2 record that albumId comes before photoKey in the composite
        // key; swapping them here or in the CREATE statement alone causes a mismatch.
        _columnsAlbumPhoto.put("albumId", TableInfo.Column("albumId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumPhoto.put("photoKey", TableInfo.Column("photoKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumPhoto.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumPhoto: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns, mirroring the CASCADE / NO ACTION
        // clauses in the CREATE statement.
        _foreignKeysAlbumPhoto.add(TableInfo.ForeignKey("album", "CASCADE", "NO ACTION", listOf("albumId"), listOf("albumId")))
        val _indicesAlbumPhoto: MutableSet<TableInfo.Index> = mutableSetOf()
        // unique is false because the CREATE statement uses a plain CREATE INDEX on photoKey.
        _indicesAlbumPhoto.add(TableInfo.Index("index_album_photo_photoKey", false, listOf("photoKey"), listOf("ASC")))
        val _infoAlbumPhoto: TableInfo = TableInfo("album_photo", _columnsAlbumPhoto, _foreignKeysAlbumPhoto, _indicesAlbumPhoto)
        val _existingAlbumPhoto: TableInfo = read(connection, "album_photo")
        if (!_infoAlbumPhoto.equals(_existingAlbumPhoto)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |album_photo(com.soltevik.echotime.data.entity.AlbumPhotoEntity).
              | Expected:
              |""".trimMargin() + _infoAlbumPhoto + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumPhoto)
        }
        val _columnsVideoCollection: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoCollection.put("collectionId", TableInfo.Column("collectionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoCollection.put("collectionName", TableInfo.Column("collectionName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoCollection.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoCollection.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoCollection.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoCollection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoCollection: MutableSet<TableInfo.Index> = mutableSetOf()
        // A unique index, as for album names, so two video collections cannot share a
        // collectionName.
        _indicesVideoCollection.add(TableInfo.Index("index_video_collection_collectionName", true, listOf("collectionName"), listOf("ASC")))
        val _infoVideoCollection: TableInfo = TableInfo("video_collection", _columnsVideoCollection, _foreignKeysVideoCollection, _indicesVideoCollection)
        val _existingVideoCollection: TableInfo = read(connection, "video_collection")
        if (!_infoVideoCollection.equals(_existingVideoCollection)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |video_collection(com.soltevik.echotime.data.entity.VideoCollectionEntity).
              | Expected:
              |""".trimMargin() + _infoVideoCollection + """
              |
              | Found:
              |""".trimMargin() + _existingVideoCollection)
        }
        val _columnsVideoCollectionVideo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoCollectionVideo.put("collectionId", TableInfo.Column("collectionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Same two-column key layout as album_photo: collectionId first, videoKey second.
        _columnsVideoCollectionVideo.put("videoKey", TableInfo.Column("videoKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoCollectionVideo.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoCollectionVideo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Must mirror the ON DELETE CASCADE clause for video_collection_video, or a file built by
        // createAllTables would fail its own check.
        _foreignKeysVideoCollectionVideo.add(TableInfo.ForeignKey("video_collection", "CASCADE", "NO ACTION", listOf("collectionId"), listOf("collectionId")))
        val _indicesVideoCollectionVideo: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesVideoCollectionVideo.add(TableInfo.Index("index_video_collection_video_videoKey", false, listOf("videoKey"), listOf("ASC")))
        val _infoVideoCollectionVideo: TableInfo = TableInfo("video_collection_video", _columnsVideoCollectionVideo, _foreignKeysVideoCollectionVideo, _indicesVideoCollectionVideo)
        val _existingVideoCollectionVideo: TableInfo = read(connection, "video_collection_video")
        if (!_infoVideoCollectionVideo.equals(_existingVideoCollectionVideo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |video_collection_video(com.soltevik.echotime.data.entity.VideoCollectionVideoEntity).
              | Expected:
              |""".trimMargin() + _infoVideoCollectionVideo + """
              |
              | Found:
              |""".trimMargin() + _existingVideoCollectionVideo)
        }
        val _columnsAppSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // key is the primary key, so setting rows are compared by name only through that one
        // column.
        _columnsAppSettings.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppSettings: TableInfo = TableInfo("app_settings", _columnsAppSettings, _foreignKeysAppSettings, _indicesAppSettings)
        val _existingAppSettings: TableInfo = read(connection, "app_settings")
        if (!_infoAppSettings.equals(_existingAppSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_settings(com.soltevik.echotime.data.entity.AppSettingEntity).
              | Expected:
              |""".trimMargin() + _infoAppSettings + """
              |
              | Found:
              |""".trimMargin() + _existingAppSettings)
        }
        val _columnsMediaPlace: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaPlace.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("cityId", TableInfo.Column("cityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("cityName", TableInfo.Column("cityName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("placeId", TableInfo.Column("placeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("placeName", TableInfo.Column("placeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("manual", TableInfo.Column("manual", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaPlace.put("retryAt", TableInfo.Column("retryAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The two inline empty sets mean media_place is expected to have no foreign keys and no
        // indexes, the same as writing them out as named variables.
        val _infoMediaPlace: TableInfo = TableInfo("media_place", _columnsMediaPlace, mutableSetOf(), mutableSetOf())
        val _existingMediaPlace: TableInfo = read(connection, "media_place")
        if (!_infoMediaPlace.equals(_existingMediaPlace)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media_place(com.soltevik.echotime.data.places.PlaceEntry).
              | Expected:
              |""".trimMargin() + _infoMediaPlace + """
              |
              | Found:
              |""".trimMargin() + _existingMediaPlace)
        }
        // Reached only when all eight tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because no FTS shadow tables or views exist in this schema.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only the tables listed here produce change notifications; a new table left off this list
    // would not refresh observers when it changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "photo_note", "video_note", "album", "album_photo", "video_collection", "video_collection_video", "app_settings", "media_place")
  }

  public override fun clearAllTables() {
    // The true flag tells Room the schema has foreign keys (the two link tables), which it takes
    // into account while deleting every row from the listed tables; the tables themselves and
    // room_master_table remain.
    super.performClear(true, "photo_note", "video_note", "album", "album_photo", "video_collection", "video_collection_video", "app_settings", "media_place")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * that every converter a DAO needs is available before that DAO is used.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PhotoNoteDao::class, PhotoNoteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VideoNoteDao::class, VideoNoteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AlbumDao::class, AlbumDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AlbumPhotoDao::class, AlbumPhotoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VideoCollectionDao::class, VideoCollectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VideoCollectionVideoDao::class, VideoCollectionVideoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppSettingDao::class, AppSettingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaceDao::class, PlaceDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because no auto-migration in this database needs a spec class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migrations exist; any change between schema versions
   * has to come from how the database builder is configured.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrationList: MutableList<Migration> = mutableListOf()
    return _autoMigrationList
  }

  /**
   * Every accessor returns the single lazily created instance held in its field, so callers always
   * share one DAO object per type.
   */
  public override fun photoNoteDao(): PhotoNoteDao = _photoNoteDao.value

  public override fun videoNoteDao(): VideoNoteDao = _videoNoteDao.value

  public override fun albumDao(): AlbumDao = _albumDao.value

  public override fun albumPhotoDao(): AlbumPhotoDao = _albumPhotoDao.value

  public override fun videoCollectionDao(): VideoCollectionDao = _videoCollectionDao.value

  public override fun videoCollectionVideoDao(): VideoCollectionVideoDao = _videoCollectionVideoDao.value

  public override fun appSettingDao(): AppSettingDao = _appSettingDao.value

  public override fun placeDao(): PlaceDao = _placeDao.value
}
