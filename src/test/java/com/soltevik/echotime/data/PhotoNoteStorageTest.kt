/*
 * Saves a photo note through PhotoNoteRepository into a Room database file. It checks that every
 * PhotoItem field is copied, that the text is trimmed, and that a second save rewrites the same
 * single row. setUp and tearDown both delete the database file, and tearDown first closes every
 * instance that openDatabase recorded in opened, so each run starts from an empty file. The test
 * opens the database twice and closes the first instance before the second one reads the row back,
 * so the final check reads what was written to the file.
 */
package com.soltevik.echotime.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.repository.PhotoNoteRepository
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.photoKey
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Opens EchoTimeDatabase as EchoTimeDatabase.get does (Room.databaseBuilder over a file, the given
 * *_Impl classes, Robolectric's SQLite), saves a photo note through PhotoNoteRepository and reads
 * it back, also from a second database instance opened on the same file.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoNoteStorageTest {
    private lateinit var context: Context
    /**
     * Every instance built by openDatabase is added here so tearDown can close it, even one whose
     * test fails before reaching its own close call.
     */
    private val opened = mutableListOf<EchoTimeDatabase>()

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        // Removes a file left by an earlier run, so the first open creates the schema from scratch
        // and the null check before the first save holds.
        context.deleteDatabase(EchoTimeDatabase.DATABASE_NAME)
    }

    @After
    fun tearDown() {
        // Closes the instances before their file is deleted below.
        opened.forEach { it.close() }
        context.deleteDatabase(EchoTimeDatabase.DATABASE_NAME)
    }

    /**
     * Builds with MIGRATION_1_2 through MIGRATION_4_5. Because setUp deleted the file, the first
     * call creates a new database and runs no migration. The second call opens the file that the
     * first instance wrote.
     */
    private fun openDatabase(): EchoTimeDatabase =
        Room.databaseBuilder(context, EchoTimeDatabase::class.java, EchoTimeDatabase.DATABASE_NAME)
            .addMigrations(
                EchoTimeDatabase.MIGRATION_1_2,
                EchoTimeDatabase.MIGRATION_2_3,
                EchoTimeDatabase.MIGRATION_3_4,
                EchoTimeDatabase.MIGRATION_4_5,
            )
            .build()
            .also { opened += it }

    @Test
    fun savedPhotoNoteIsReadBack() = runBlocking {
        val photo = PhotoItem(
            photoKey = photoKey("external_primary", 42L),
            volumeName = "external_primary",
            mediaStoreId = 42L,
            contentUri = "content://media/external_primary/images/media/42",
            displayName = "IMG_0042.jpg",
            dateTaken = 1_700_000_000_000L,
            dateModified = 1_700_000_100L,
            dateAdded = null,
            size = 2_048L,
            mimeType = "image/jpeg",
            bucketId = "123",
            bucketName = "Camera",
            contentHash = "abc123",
            width = 4000,
            height = 3000,
        )

        val database = openDatabase()
        val repository = PhotoNoteRepository(database.photoNoteDao())
        // The deleted file leaves no row for this key, so any row read after saving can only come
        // from saveNote.
        assertNull(database.photoNoteDao().get(photo.photoKey))

        // The note has two spaces on each side, and the noteText assertion below expects them
        // trimmed away.
        repository.saveNote(photo, "  海边的日落  ")

        // noteMap is keyed by photoKey, which is built here from the volume name and the
        // MediaStore id 42.
        val saved = repository.noteMap()[photo.photoKey]
        assertNotNull(saved)
        saved!!
        assertEquals("海边的日落", saved.noteText)
        assertEquals("external_primary", saved.volumeName)
        assertEquals(42L, saved.mediaStoreId)
        assertEquals(photo.contentUri, saved.contentUri)
        assertEquals("IMG_0042.jpg", saved.displayName)
        assertEquals(1_700_000_000_000L, saved.dateTaken)
        assertEquals(1_700_000_100L, saved.dateModified)
        assertNull(saved.dateAdded)
        assertEquals(2_048L, saved.size)
        // Both size and fileSize are expected to hold the PhotoItem's size of 2048 bytes.
        assertEquals(2_048L, saved.fileSize)
        assertEquals("abc123", saved.contentHash)
        assertEquals(4000, saved.width)
        assertEquals(3000, saved.height)
        assertEquals("image/jpeg", saved.mimeType)
        // A freshly saved note has no missingSince time.
        assertNull(saved.missingSince)
        // all() returns exactly one row after the first save.
        assertEquals(1, repository.all().size)

        // A second save replaces the text but keeps the first createdAt, and stays one row.
        repository.saveNote(photo, "改过的备注")
        // Reads through the DAO directly, so this check does not depend on noteMap.
        val updated = database.photoNoteDao().get(photo.photoKey)!!
        assertEquals("改过的备注", updated.noteText)
        // The createdAt from the first save survives the update.
        assertEquals(saved.createdAt, updated.createdAt)
        assertEquals(1, repository.all().size)
        // Closed before a second instance opens the same file.
        database.close()

        // Read back from the file through a fresh instance.
        val reopened = openDatabase()
        val stored = PhotoNoteRepository(reopened.photoNoteDao()).all()
        // The list from the fresh instance must equal the single updated row under equals, so the
        // updated text and the kept createdAt were both written to the file.
        assertEquals(listOf(updated), stored)
    }
}
