/*
 * Launches MediaPickerActivity with an ACTION_GET_CONTENT intent for images or videos. Each test
 * steps through the consent screen and taps file names, then waits for the activity to finish and
 * reads its result. The returned URIs are compared with the content URIs MediaStoreRepository
 * lists for the same display names, so each picked name must map to the URI the repository
 * reports. Media read permissions are granted before every test, and database and repository work
 * runs on a separate thread through runInThread.
 */
package com.soltevik.echotime.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.acceptConsent
import com.soltevik.echotime.click
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.media.MediaStoreRepository
import com.soltevik.echotime.data.repository.AlbumRepository
import com.soltevik.echotime.data.repository.CreateAlbumResult
import com.soltevik.echotime.waitFor
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Another app asks for photos or videos with GET_CONTENT; the picker answers from the media store stand-in. */
@RunWith(RobolectricTestRunner::class)
class MediaPickerActivityTest {
    /**
     * An empty compose rule, since each test launches the activity itself through ActivityScenario
     * with its own intent.
     */
    private val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    @Before
    fun grantMediaAccess() {
        // Granted on the application before each launch, so the picker can list both images and
        // videos.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    /**
     * EXTRA_ALLOW_MULTIPLE chooses between a multi-select answer and a single one.
     */
    private fun launch(type: String, multiple: Boolean): ActivityScenario<MediaPickerActivity> =
        ActivityScenario.launchActivityForResult(
            Intent(Intent.ACTION_GET_CONTENT).setClass(app, MediaPickerActivity::class.java)
                .setType(type)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple),
        )

    /**
     * Polls isFinishing through onActivity for up to sixty seconds, idling compose between polls,
     * and only then reads the scenario's result.
     */
    private fun ActivityScenario<MediaPickerActivity>.finished(): Instrumentation.ActivityResult {
        // The result is delivered from a coroutine: the main looper runs while waiting.
        compose.waitUntil(60_000) { compose.waitForIdle(); var done = false; onActivity { done = it.isFinishing }; done }
        return result
    }

    private fun uris(data: Intent?): List<Uri> {
        // The non-null assertions fail the test when the result has no clip data; the clip items
        // are read in order.
        val clip = data!!.clipData!!
        return (0 until clip.itemCount).map { clip.getItemAt(it).uri }
    }

    /**
     * Maps each name to its content URI from one image listing and one video listing, so the
     * expected list keeps the argument order. getValue throws for a name that neither listing
     * holds.
     */
    private fun contentUris(vararg names: String): List<String> = runInThread {
        val repository = MediaStoreRepository(app)
        val all = repository.loadImages(emptyList()).photos.associate { it.displayName to it.contentUri } +
            repository.loadVideos().associate { it.displayName to it.contentUri }
        names.map { all.getValue(it) }
    }

    private fun <T> runInThread(block: suspend () -> T): T {
        // Room refuses the main thread, which is the test's thread under Robolectric.
        var value: T? = null
        // The block runs on a new thread that is joined before value is read.
        thread { value = runBlocking { block() } }.join()
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    @Test
    fun multiplePhotosAfterConsentComeBackAsClipData() {
        val scenario = launch("image/*", multiple = true)
        compose.acceptConsent()
        compose.click(hasText("sky-blue.jpg"))
        compose.click(hasText("sunset-orange.jpg"))
        compose.click(hasContentDescription("完成") and isEnabled())

        val result = scenario.finished()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Both URIs come back in the order they were tapped.
        assertEquals(contentUris("sky-blue.jpg", "sunset-orange.jpg"), uris(result.resultData).map(Uri::toString))
        // The result grants read access to the returned URIs.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, result.resultData.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun singleVideoKeepsOnlyTheLastTap() {
        val scenario = launch("video/*", multiple = false)
        compose.acceptConsent()
        compose.click(hasText("clip-testcard.mp4"))
        // The second tap replaces the first, since multiple selection is off.
        compose.click(hasText("clip-blue-portrait.mp4"))
        compose.click(hasContentDescription("完成") and isEnabled())

        val result = scenario.finished()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val expected = contentUris("clip-blue-portrait.mp4").single()
        // A single pick is reported both as the intent's data and as a one-item clip.
        assertEquals(expected, result.resultData.data.toString())
        assertEquals(listOf(expected), uris(result.resultData).map(Uri::toString))
    }

    @Test
    fun pickingWithinAnAlbumListsOnlyItsPhotos() {
        // Builds an album named 花园 holding exactly two photos before the picker starts.
        runInThread {
            val database = EchoTimeDatabase.get(app)
            val albums = AlbumRepository(database.albumDao(), database.albumPhotoDao())
            val albumId = (albums.createAlbum("花园") as CreateAlbumResult.Created).albumId
            val photos = MediaStoreRepository(app).loadImages(emptyList()).photos
            albums.addToAlbum(albumId, photos.filter { it.displayName in setOf("garden-gps.jpg", "text-note.jpg") }.map { it.photoKey })
        }
        val scenario = launch("image/*", multiple = true)
        compose.acceptConsent()
        compose.click(hasText("选择范围"))
        // The scope entry shows the album name with its photo count.
        compose.click(hasText("花园（2）"))
        compose.waitFor(hasText("garden-gps.jpg"))
        compose.onAllNodesWithText("sky-blue.jpg").assertCountEquals(0)
        compose.click(hasText("garden-gps.jpg"))
        compose.click(hasText("text-note.jpg"))
        compose.click(hasContentDescription("完成") and isEnabled())

        val result = scenario.finished()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(
            contentUris("garden-gps.jpg", "text-note.jpg").toSet(),
            uris(result.resultData).map(Uri::toString).toSet(),
        )
    }

    @Test
    fun backingOutGivesCanceled() {
        val scenario = launch("image/*", multiple = false)
        compose.acceptConsent()
        compose.click(hasText("sky-blue.jpg"))
        // Backing out after a tap still cancels, because nothing was confirmed with 完成.
        compose.click(hasText("返回"))

        assertEquals(Activity.RESULT_CANCELED, scenario.finished().resultCode)
    }
}
