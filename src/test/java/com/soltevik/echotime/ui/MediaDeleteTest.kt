/*
 * Drives MainActivity through the delete and removal paths: selected photo rows, a single row's
 * accessibility action, the photo and video details, a video row with a note, an album deleted
 * with its files, and removals from an album or a video collection that must keep the files. Each
 * file delete first confirms the app's own dialog, then waits for a new system request and answers
 * it through StubMediaStore. The tests check the count of files answered and the view model's
 * lists afterwards. Repository work runs through io() off the test thread, and state checks go
 * through waitState().
 */
package com.soltevik.echotime.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.data.repository.CreateAlbumResult
import com.soltevik.echotime.data.repository.CreateVideoCollectionResult
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.passGates
import com.soltevik.echotime.screenTexts
import com.soltevik.echotime.waitFor
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubMediaStore

/** 删除 and 移除 of photos and videos, with the system's delete confirmation of the stand-in media store. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MediaDeleteTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * Looked up anew on each read, so after a recreate it resolves against the current activity.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]

    /** A wait on the view model's state: the idle lets the main looper run what the state waits for. */
    private fun waitState(condition: () -> Boolean) = compose.waitUntil(30_000) {
        compose.waitForIdle()
        condition()
    }

    /**
     * Waits for an IntentSender request that is not the same object as before, so a request left
     * over from an earlier delete does not count. On timeout the error carries the screen texts
     * and the view model's message.
     */
    private fun waitForSystemRequest(before: Any?) {
        try {
            waitState { shadowOf(compose.activity).lastIntentSenderRequest.let { it != null && it !== before } }
        } catch (e: Throwable) {
            throw AssertionError("no system confirmation; screen: " + compose.screenTexts() + ", message: " + viewModel.state.value.message, e)
        }
    }

    /**
     * Runs the suspending block on a fresh thread and joins it, since the test thread is the main
     * thread under Robolectric. A failure is caught there and rethrown here by getOrThrow().
     */
    private fun <T> io(block: suspend () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { block() } } }.join()
        return result!!.getOrThrow()
    }

    /** Confirms the app's own dialog, then answers the system confirmation the app started. */
    private fun confirmDelete(systemOk: Boolean): Int {
        // The request seen before the dialog is confirmed, so waitForSystemRequest can tell the
        // new one from it.
        val before = shadowOf(compose.activity).lastIntentSenderRequest
        compose.click(hasText("删除") and hasAnyAncestor(isDialog()))
        waitForSystemRequest(before)
        // Returns the size of what StubMediaStore gives back for the answered request, which the
        // tests compare with the number of files chosen.
        return StubMediaStore.answerDeleteRequest(compose.activity, systemOk).size
    }

    private fun openPhotos(): List<String> {
        grantPhotoAccess()
        compose.passGates()
        // Five photos must be loaded before the test goes on; the keys come back in the order the
        // view model holds them.
        waitState { viewModel.state.value.allPhotos.size == 5 }
        return viewModel.state.value.allPhotos.map { it.photoKey }
    }

    private fun album(name: String, photoKeys: List<String>): Long {
        // Read on the test thread before io() moves the repository calls to another thread.
        val viewModel = viewModel
        return io { album(viewModel, name, photoKeys) }
    }

    private suspend fun album(viewModel: EchoTimeViewModel, name: String, photoKeys: List<String>): Long {
        val id = (viewModel.albumRepository.createAlbum(name) as CreateAlbumResult.Created).albumId
        viewModel.albumRepository.addToAlbum(id, photoKeys)
        return id
    }

    @Test
    fun multiSelectDeleteAsksTheSystemAndDeclinedKeepsThePhotosConfirmedRemovesThemAndTheirNotes() {
        openPhotos()
        compose.waitFor(photoRow(1))
        // Sorted by the view model's own sort order, so the first two entries are the photos shown
        // in rows 1 and 2.
        val photos = viewModel.state.value.let { PhotoListRules.sortPhotos(it.allPhotos, it.sortOrder) }
        val vm = viewModel
        io { photos.take(2).forEach { vm.photoNoteRepository.saveNote(it, "要删的") } }
        compose.onNode(photoRow(1)).performTouchInput { longClick() }
        compose.click(photoRow(2))
        compose.click(hasContentDescription("删除"))
        compose.waitFor(hasText("删除图片"))
        // Declined: both files were put to the system, yet all five photos stay.
        assertEquals(2, confirmDelete(systemOk = false))
        compose.waitFor(hasText("已取消删除。"))
        assertEquals(5, viewModel.state.value.allPhotos.size)

        // The selection outlives the declined request, so the same two rows are offered again
        // without selecting them anew.
        compose.click(hasContentDescription("删除"))
        assertEquals(2, confirmDelete(systemOk = true))
        waitState { viewModel.state.value.allPhotos.size == 3 }
        val gone = photos.take(2).map { it.photoKey }
        assertTrue(viewModel.state.value.allPhotos.none { it.photoKey in gone })
        assertTrue(io { vm.photoNoteRepository.all() }.none { it.photoKey in gone })
    }

    @Test
    fun aDeleteWaitingForTheSystemIsFinishedByTheRecreatedActivity() {
        openPhotos()
        compose.onNode(photoRow(1)).performCustomAccessibilityActionWithLabel("删除")
        compose.click(hasText("删除") and hasAnyAncestor(isDialog()))
        waitForSystemRequest(null)
        // The activity that started the system request; its request is answered only after it has
        // been replaced.
        val asking = compose.activity
        // The pending delete is kept on file while the activity is gone.
        val pendingFiles = { File(asking.filesDir, "pending-media-actions").listFiles().orEmpty().size }
        compose.activityRule.scenario.recreate()
        // Waits until compose.activity is a different object, the recreated activity.
        compose.waitUntil(30_000) { compose.waitForIdle(); compose.activity !== asking }
        assertTrue(pendingFiles() > 0)
        compose.waitFor(photoRow(5))
        // The old activity's request is answered, but the result goes to the recreated activity,
        // which has to finish the delete from what was kept on file.
        assertEquals(1, StubMediaStore.answerDeleteRequest(asking, ok = true, receiver = compose.activity).size)
        waitState { viewModel.state.value.allPhotos.size == 4 }
        compose.waitFor(hasText("已删除。"))
        waitState { pendingFiles() == 0 }
    }

    @Test
    fun theDetailDeletesItsSourceFileAndGoesBackToTheList() {
        openPhotos()
        compose.click(photoRow(1))
        compose.click(hasContentDescription("更多"))
        compose.click(hasText("删除源文件"))
        // One file, for the one photo open in the detail; afterwards the list is back with four
        // rows.
        assertEquals(1, confirmDelete(systemOk = true))
        compose.waitFor(hasText("已删除。"))
        waitState { viewModel.state.value.allPhotos.size == 4 }
        compose.waitFor(photoRow(4))
    }

    @Test
    fun theVideoDetailDeletesItsSourceFileAndGoesBackToTheList() {
        compose.openVideoHome()
        compose.click(videoRow(1))
        compose.click(hasContentDescription("更多"))
        compose.click(hasText("删除源文件"))
        assertEquals(1, confirmDelete(systemOk = true))
        waitState { viewModel.state.value.allVideos.size == 1 }
        compose.waitFor(videoRow(1))
    }

    @Test
    fun aVideoRowDeletesItsFileAndItsNote() {
        compose.openVideoHome()
        val first = viewModel.state.value.allVideos.first()
        val vm = viewModel
        io { vm.videoNoteRepository.saveNote(first, "片段") }
        // Refreshed on the UI thread so the row's content description picks up the note just
        // saved, which is how the row is found below.
        compose.runOnUiThread { viewModel.refreshVideos() }
        compose.waitFor(hasContentDescription("，片段。", substring = true))
        compose.onNode(hasContentDescription("，片段。", substring = true)).performCustomAccessibilityActionWithLabel("删除")
        compose.waitFor(hasText("删除视频"))
        assertEquals(1, confirmDelete(systemOk = true))
        waitState { viewModel.state.value.allVideos.size == 1 }
        assertTrue(viewModel.state.value.allVideos.none { it.videoKey == first.videoKey })
        assertTrue(io { vm.videoNoteRepository.all() }.none { it.videoKey == first.videoKey })
    }

    @Test
    fun deletingAnAlbumWithItsFilesRemovesBoth() {
        val keys = openPhotos()
        album("旅行", keys.take(2))
        compose.runOnUiThread { viewModel.refresh() }
        compose.click(hasText("图集"))
        val row = hasContentDescription("旅行，2张图片。双击进入，长按管理。")
        compose.waitFor(row)
        compose.onNode(row).performTouchInput { longClick() }
        compose.click(hasContentDescription("移除图集并删除内部所有文件"))
        // The dialog names the album and the two photos that will be deleted from the phone.
        compose.waitFor(hasText("将移除图集“旅行”，并从手机中删除其中的2张图片。删除后无法恢复。"))
        assertEquals(2, confirmDelete(systemOk = true))
        compose.waitFor(hasText("已移除图集。"))
        compose.waitFor(hasText("暂无图集。点击右上角新建图集。"))
        assertEquals(3, viewModel.state.value.allPhotos.size)
        // The files and the album are both gone: three photos are left and no custom album
        // remains.
        assertTrue(viewModel.state.value.customAlbums.isEmpty())
    }

    @Test
    fun removingFromAnAlbumKeepsTheFiles() {
        val keys = openPhotos()
        val albumId = album("家", keys.take(3))
        compose.runOnUiThread { viewModel.refresh() }
        compose.click(hasText("图集"))
        compose.click(hasContentDescription("家，3张图片。双击进入，长按管理。"))
        compose.waitFor(photoRow(3))
        // One row through its 移除 action, declined and then confirmed.
        compose.onNode(photoRow(1)).performCustomAccessibilityActionWithLabel("移除")
        // 否 declines, so the album keeps all three photos until 是 is chosen on the second try.
        compose.click(hasText("否"))
        compose.onNode(photoRow(1)).performCustomAccessibilityActionWithLabel("移除")
        compose.click(hasText("是"))
        waitState { viewModel.state.value.albumPhotoKeys[albumId].orEmpty().size == 2 }
        // The rest through multi-select.
        compose.onNode(photoRow(1)).performTouchInput { longClick() }
        compose.click(photoRow(2))
        compose.click(hasContentDescription("移除"))
        compose.waitFor(hasText("确定从图集中移除2张图片吗？文件不会从手机中删除。"))
        compose.click(hasText("是"))
        waitState { viewModel.state.value.albumPhotoKeys[albumId].orEmpty().isEmpty() }
        // Removing from the album deletes no file: all five photos are still there.
        assertEquals(5, viewModel.state.value.allPhotos.size)
    }

    @Test
    fun removingFromACollectionKeepsTheVideos() {
        compose.openVideoHome()
        val vm = viewModel
        val keys = vm.state.value.allVideos.map { it.videoKey }
        val id = io {
            val id = (vm.videoCollectionRepository.createCollection("片") as CreateVideoCollectionResult.Created).collectionId
            vm.videoCollectionRepository.addToCollection(id, keys)
            id
        }
        compose.runOnUiThread { vm.refreshVideos() }
        // Waits until the refreshed state shows both videos in the new collection before opening
        // it.
        waitState { vm.state.value.videoCollectionKeys[id].orEmpty().size == 2 }
        compose.click(hasText("影集"))
        compose.click(hasContentDescription("片，2个视频。双击进入，长按管理。"))
        compose.waitFor(videoRow(2))
        compose.onNode(videoRow(1)).performTouchInput { longClick() }
        compose.click(videoRow(2))
        compose.click(hasContentDescription("移除"))
        compose.waitFor(hasText("确定从影集中移除2个视频吗？文件不会从手机中删除。"))
        compose.click(hasText("是"))
        waitState { vm.state.value.videoCollectionKeys[id].orEmpty().isEmpty() }
        assertEquals(2, vm.state.value.allVideos.size)
    }

}
