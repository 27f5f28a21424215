/*
 * Checks that a photo delete waiting on the system's confirmation survives a round trip through
 * DeleteStatePersistence. The saver writes it under the id it returns, and a second instance built
 * on the same context restores it from that id with every field intact, including the Android 11
 * delete session. clear() on the restoring instance then empties the pending-media-actions
 * directory, and an id shaped like a path restores nothing.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.saveable.SaverScope
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.data.media.Android11DeleteSession
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.MediaDeleteQueue
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A delete waiting for the system, kept on file for the activity recreated after process death. */
@RunWith(RobolectricTestRunner::class)
class DeleteStatePersistenceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A SaverScope whose canBeSaved answers true for every value, so the scope never refuses a
     * save.
     */
    private val scope = SaverScope { true }

    private fun photo(id: Long) = PhotoItem(
        photoKey = "key$id", volumeName = "external_primary", mediaStoreId = id,
        contentUri = "content://media/external_primary/images/media/$id", displayName = "p$id.jpg",
        dateTaken = 1L, dateModified = 2L, dateAdded = 3L, size = 100L + id, mimeType = "image/jpeg",
        bucketId = "b", bucketName = "Camera",
    )

    @Test
    fun aPendingPhotoDeleteComesBackWithItsSessionAndIsGoneOnceCleared() {
        val uris = listOf(1L, 2L).map { Uri.parse(photo(it).contentUri) }
        // Of the two URIs, the first counts as already deleted or missing and the second as still
        // waiting, so the restored session has to keep the two lists apart.
        val queue = MediaDeleteQueue(confirmedDeletedOrMissing = uris.take(1), remaining = uris.drop(1))
        val pending = PendingPhotoSystemDelete(
            candidate = photoDeleteCandidate(listOf(photo(1), photo(2))).copy(albumIdToRemove = 7L),
            android10Session = null,
            android11Session = Android11DeleteSession(queue, uris.drop(1)),
            resultCode = -1,
        )
        val id = with(DeleteStatePersistence(context).photo.saver) { scope.save(pending) }!!
        // A fresh DeleteStatePersistence, so the restore can only succeed from what the first
        // instance wrote, not from memory it holds.
        val restored = DeleteStatePersistence(context).photo
        val back = restored.saver.restore(id)!!
        assertEquals(listOf("key1", "key2"), back.candidate.photos.map { it.photoKey })
        assertEquals(listOf(photo(1).contentUri, photo(2).contentUri), back.candidate.photos.map { it.contentUri })
        assertEquals(7L, back.candidate.albumIdToRemove)
        assertEquals(pending.android11Session, back.android11Session)
        assertNull(back.android10Session)
        assertEquals(-1, back.resultCode)
        assertNull(back.completionMessage)
        // Cleared by the instance that restored it: the file is gone.
        restored.clear()
        // listFiles() is null when the directory does not exist, and orEmpty() turns that case
        // into zero as well.
        assertEquals(0, File(context.filesDir, "pending-media-actions").listFiles().orEmpty().size)
        // An id that is no UUID reads nothing.
        assertNull(restored.saver.restore("../x"))
    }
}
