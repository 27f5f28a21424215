/*
 * Recreates a version-5 database by building the current schema, then dropping media_place and
 * setting the version back to 5 through plain SQLiteDatabase. It then reopens the file with
 * MIGRATION_5_6 in the chain. A setting written before the downgrade must survive, and the place
 * table that the migration creates must store and return an entry.
 */
package com.soltevik.echotime.data.places

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.entity.AppSettingEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A version-5 database (no media_place) opens at version 6 with its data kept and a working place table. */
@RunWith(RobolectricTestRunner::class)
class PlaceMigrationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * allowMainThreadQueries lets DAO calls run on the test's thread, which Room otherwise
     * refuses.
     */
    private fun open(name: String) = Room.databaseBuilder(context, EchoTimeDatabase::class.java, name)
        .addMigrations(EchoTimeDatabase.MIGRATION_1_2, EchoTimeDatabase.MIGRATION_2_3, EchoTimeDatabase.MIGRATION_3_4, EchoTimeDatabase.MIGRATION_4_5, EchoTimeDatabase.MIGRATION_5_6)
        .allowMainThreadQueries()
        .build()

    @Test
    fun version5KeepsItsSettingsAndGainsThePlaceTable() = runBlocking {
        val name = "migrate-5.db"
        // Removes a file from an earlier run so that the first open creates it new.
        context.deleteDatabase(name)
        // Closed before the raw SQLite edit, so no Room connection holds the file.
        open(name).apply { appSettingDao().upsert(AppSettingEntity("sortOrder", "OldestFirst", 1L)) }.close()
        // Back to the version-5 layout: no media_place.
        SQLiteDatabase.openDatabase(context.getDatabasePath(name).path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE media_place")
            // Lowering the stored version makes the next Room open run MIGRATION_5_6.
            it.version = 5
        }
        val database = open(name)
        // The setting written before the downgrade is still there.
        assertEquals("OldestFirst", database.appSettingDao().get("sortOrder")?.value)
        val entry = PlaceEntry("p1", "1:2", "ready", 30.259, 120.148, "330100", "杭州市", "hz-west-lake", "西湖")
        database.placeDao().upsert(entry)
        // A round trip through placeDao shows the recreated table accepts every column of
        // PlaceEntry.
        assertEquals(listOf(entry), database.placeDao().all())
        database.close()
    }
}
