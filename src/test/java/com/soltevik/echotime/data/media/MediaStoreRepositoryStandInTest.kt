/*
 * Installs StubMediaStore over the stubs/media folder and checks that MediaStoreRepository lists
 * one photo per jpg file and one video per mp4 file there. It also checks that a photo's
 * dimensions and size and a video's duration reach the app's models.
 */
package com.soltevik.echotime.data.media

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubMediaStore

/** The app's MediaStoreRepository against the media store stand-in, which serves stubs/media/. */
@RunWith(RobolectricTestRunner::class)
class MediaStoreRepositoryStandInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A relative path, resolved against the test's working directory.
     */
    private val folder = File("stubs/media")

    @Before
    fun installMediaStore() = StubMediaStore.install(folder)

    @Test
    fun listsTheStandInsImagesAndVideos() = runBlocking {
        val repository = MediaStoreRepository(context)

        val photos = repository.loadImages(emptyList()).photos
        val videos = repository.loadVideos()

        val files = folder.listFiles()!!.filter { it.isFile }
        // Both sides are sorted, so the order in which the repository lists items is not checked.
        assertEquals(files.filter { it.extension == "jpg" }.map { it.name }.sorted(), photos.map { it.displayName }.sorted())
        assertEquals(files.filter { it.extension == "mp4" }.map { it.name }.sorted(), videos.map { it.displayName }.sorted())
        val garden = photos.single { it.displayName == "garden-gps.jpg" }
        assertEquals(480 to 360, garden.width to garden.height)
        // The reported size equals the file's length on disk.
        assertEquals(File(folder, "garden-gps.jpg").length(), garden.size)
        // Duration is in milliseconds, 2000 for this clip.
        assertEquals(2000L, videos.single { it.displayName == "clip-testcard.mp4" }.durationMillis)
    }
}
