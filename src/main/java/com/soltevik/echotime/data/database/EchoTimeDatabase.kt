/*
 * Defines the single Room database behind the app's photo and video notes, albums, video
 * collections, settings and place records, and hands out one shared instance per process. Callers
 * reach every table through get and then the DAO accessors. get builds the database once, under a
 * lock, and registers the chain of hand-written migrations. Each migration alters the SQLite
 * schema step by step from version 1 to SCHEMA_VERSION, so existing rows survive an upgrade.
 * Because no destructive fallback is configured, Room refuses to open an older file for which no
 * migration path is registered.
 */
package com.soltevik.echotime.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.soltevik.echotime.data.entity.AlbumEntity
import com.soltevik.echotime.data.entity.AlbumPhotoEntity
import com.soltevik.echotime.data.entity.AppSettingEntity
import com.soltevik.echotime.data.entity.PhotoNoteEntity
import com.soltevik.echotime.data.entity.VideoCollectionEntity
import com.soltevik.echotime.data.entity.VideoCollectionVideoEntity
import com.soltevik.echotime.data.entity.VideoNoteEntity
import com.soltevik.echotime.data.places.PlaceDao
import com.soltevik.echotime.data.places.PlaceEntry

@Database(
    entities = [
        PhotoNoteEntity::class,
        AlbumEntity::class,
        AlbumPhotoEntity::class,
        AppSettingEntity::class,
        VideoNoteEntity::class,
        VideoCollectionEntity::class,
        VideoCollectionVideoEntity::class,
        PlaceEntry::class,
    ],
    version = EchoTimeDatabase.SCHEMA_VERSION,
    exportSchema = true,
)
abstract class EchoTimeDatabase : RoomDatabase() {

    /**
     * Each accessor is implemented by Room's generated subclass, and the returned DAO runs its
     * queries against this database instance.
     */
    abstract fun photoNoteDao(): PhotoNoteDao

    abstract fun albumDao(): AlbumDao

    abstract fun albumPhotoDao(): AlbumPhotoDao

    abstract fun appSettingDao(): AppSettingDao

    abstract fun videoNoteDao(): VideoNoteDao

    abstract fun videoCollectionDao(): VideoCollectionDao

    abstract fun videoCollectionVideoDao(): VideoCollectionVideoDao

    abstract fun placeDao(): PlaceDao

    companion object {
        const val SCHEMA_VERSION = 6

        @Volatile private var INSTANCE: EchoTimeDatabase? = null

        /**
         * This is the file name Room opens. Changing it would open a new, empty database instead
         * of the existing one.
         */
        const val DATABASE_NAME = "echotime.db"

        // Explicit migrations only, no destructive fallback.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // An added NOT NULL column needs a DEFAULT so existing rows get a value. That 0 is
                // then overwritten by the backfill at the end of this step.
                db.execSQL("ALTER TABLE photo_note ADD COLUMN currentMediaStoreId INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE photo_note ADD COLUMN fileSize INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE photo_note ADD COLUMN contentHash TEXT")
                db.execSQL("ALTER TABLE photo_note ADD COLUMN exifDateTimeOriginal INTEGER")
                db.execSQL("ALTER TABLE photo_note ADD COLUMN width INTEGER")
                db.execSQL("ALTER TABLE photo_note ADD COLUMN height INTEGER")
                db.execSQL("ALTER TABLE photo_note ADD COLUMN lastSeenAt INTEGER")
                db.execSQL("ALTER TABLE photo_note ADD COLUMN missingSince INTEGER")
                // The backfill copies the old columns into the new ones. For example, a row with
                // mediaStoreId 42, size 1024 and updatedAt T ends with currentMediaStoreId 42,
                // fileSize 1024 and lastSeenAt T, while the hash, EXIF time, dimensions and
                // missingSince stay NULL.
                db.execSQL("UPDATE photo_note SET currentMediaStoreId = mediaStoreId, fileSize = size, lastSeenAt = updatedAt")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE photo_note ADD COLUMN firstSeenAt INTEGER")
                // COALESCE takes the first non-null value in order. A row with lastSeenAt NULL and
                // createdAt C gets C, and it falls back to updatedAt only when both earlier values
                // are NULL.
                db.execSQL("UPDATE photo_note SET firstSeenAt = COALESCE(lastSeenAt, createdAt, updatedAt)")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            // The table starts empty, because no existing rows are copied into it.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Column definitions must match VideoNoteEntity.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS video_note (
                        videoKey TEXT NOT NULL PRIMARY KEY,
                        volumeName TEXT NOT NULL,
                        mediaStoreId INTEGER NOT NULL,
                        contentUri TEXT NOT NULL,
                        displayName TEXT NOT NULL,
                        dateTaken INTEGER,
                        dateModified INTEGER,
                        dateAdded INTEGER,
                        size INTEGER NOT NULL,
                        mimeType TEXT NOT NULL,
                        durationMillis INTEGER,
                        noteText TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        lastSeenAt INTEGER
                    )
                    """.trimIndent(),
                )
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The join table has a FOREIGN KEY onto video_collection, so
                // both tables are created in this step.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS video_collection (
                        collectionId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        collectionName TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        sortOrder INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent(),
                )
                // The unique index means two collections cannot share a collectionName, and an
                // insert with a duplicate name hits a constraint conflict. The name follows Room's
                // index_<table>_<column> pattern, which its schema check compares.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_video_collection_collectionName " +
                        "ON video_collection(collectionName)",
                )
                // Columns, constraints and the secondary index MUST match
                // VideoCollectionVideoEntity exactly or Room's schema check
                // throws at open time.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS video_collection_video (
                        collectionId INTEGER NOT NULL,
                        videoKey TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        PRIMARY KEY(collectionId, videoKey),
                        FOREIGN KEY(collectionId) REFERENCES video_collection(collectionId)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // The primary key starts with collectionId, so this index covers lookups that
                // filter only by videoKey.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_video_collection_video_videoKey " +
                        "ON video_collection_video(videoKey)",
                )
            }
        }

        /**
         * Only latitude and longitude may be NULL. Every other column is NOT NULL with no default,
         * so each inserted row must supply them.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Only adds the place table; the notes, albums and collections stay as they are.
                // Columns must match PlaceEntry.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS media_place (id TEXT NOT NULL, revision TEXT NOT NULL, status TEXT NOT NULL, " +
                        "latitude REAL, longitude REAL, cityId TEXT NOT NULL, cityName TEXT NOT NULL, placeId TEXT NOT NULL, " +
                        "placeName TEXT NOT NULL, manual INTEGER NOT NULL, retryAt INTEGER NOT NULL, PRIMARY KEY(id))",
                )
            }
        }

        /**
         * The check is done twice. The outer null test skips the lock once the instance exists,
         * and the inner one stops two threads that both saw null from each building a database.
         * applicationContext keeps the instance from holding a shorter-lived Context. An install
         * at version 1 runs MIGRATION_1_2 through MIGRATION_5_6 in order.
         */
        fun get(context: Context): EchoTimeDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    EchoTimeDatabase::class.java,
                    DATABASE_NAME,
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
