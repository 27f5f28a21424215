/*
 * Drives MainActivity under Robolectric through Compose semantics to check sharing of photos and
 * videos, and the photo list's filters. Each test passes the start gates and waits for the media
 * to load into EchoTimeViewModel's state. It then takes the expected order from PhotoListRules or
 * VideoListRules, so the assertions line up with the rows as shown. Sharing is checked by catching
 * the chooser intent the activity starts and unwrapping the send intent inside it. Filters are
 * checked by reading the row count from the list's collection semantics.
 */
package com.soltevik.echotime.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.domain.rules.DateFilterRules
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.domain.rules.VideoListRules
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 分享 through the system share sheet, the other multi-select actions, and the photo filters. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShareAndFilterTest {
    /**
     * Not a rule on its own: it runs only because the chain below wraps it, so StandInsRule's
     * setup happens before the activity launches and its teardown happens after.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * Looked up on every access through the activity's ViewModelProvider, which hands back the
     * instance already held for that activity, so this reads the same view model the screen uses.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]

    /**
     * Runs a suspending block on a new thread and blocks until it ends, so suspend calls run off
     * the test's main thread.
     */
    private fun <T> io(block: suspend () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { block() } } }.join()
        // The !! holds because join returns only after the thread has set result; getOrThrow
        // rethrows any failure from the block here on the caller's thread instead of losing it in
        // the worker.
        return result!!.getOrThrow()
    }

    /** The intent the system chooser was started with, once the app has started it. */
    private fun sharedIntent(): Intent {
        val shadow = shadowOf(compose.activity)
        // The share starts once the check of the files has come back to the main thread.
        compose.waitUntil(30_000) {
            // Idling the main looper runs the tasks queued on it, so the posted start of the
            // chooser can happen while the wait polls.
            shadowOf(Looper.getMainLooper()).idle()
            shadow.peekNextStartedActivity() != null
        }
        // Unlike the peek above, nextStartedActivity removes the intent from the shadow's queue,
        // so the next call to sharedIntent waits for a new start.
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The app wraps its send intent in the chooser's EXTRA_INTENT; the untyped, deprecated
        // getter is used here.
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * ACTION_SEND carries a single uri in EXTRA_STREAM, and any other action is read as the list
     * form used with ACTION_SEND_MULTIPLE; if the extra is missing, !! fails the test.
     */
    @Suppress("DEPRECATION")
    private fun Intent.streams(): List<Uri> = when (action) {
        Intent.ACTION_SEND -> listOf(getParcelableExtra(Intent.EXTRA_STREAM)!!)
        else -> getParcelableArrayListExtra(Intent.EXTRA_STREAM)!!
    }

    /**
     * Sorts the loaded photos with the list's own rule and current sort order; the assertions
     * below pair row n with photos[n - 1].
     */
    private fun shownPhotos() = viewModel.state.value.let { PhotoListRules.sortPhotos(it.allPhotos, it.sortOrder) }

    @Test
    fun photosAreSharedFromMultiSelectTheRowAndTheDetail() {
        grantPhotoAccess()
        compose.passGates()
        compose.waitFor(photoRow(1))
        // Waits for all five photos, so photos below is the full sorted list and not a partial
        // load.
        compose.waitUntil(30_000) { viewModel.state.value.allPhotos.size == 5 }
        val photos = shownPhotos()
        // A long press starts multi-select on the first row, and the next click adds the second
        // row.
        compose.onNode(photoRow(1)).performTouchInput { longClick() }
        compose.click(photoRow(2))
        compose.click(hasContentDescription("分享"))
        // Two photos: the share method is asked first.
        compose.click(hasText("直接分享"))
        val multiple = sharedIntent()
        // Two selected photos give ACTION_SEND_MULTIPLE with their content uris in list order;
        // masking keeps only the read-grant bit, so other flags on the intent don't affect the
        // check.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.action)
        assertEquals(photos.take(2).map { Uri.parse(it.contentUri) }, multiple.streams())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, multiple.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Leaving multi-select first lets the third row's own 分享 accessibility action share that
        // photo alone.
        compose.click(hasContentDescription("退出多选"))
        compose.onNode(photoRow(3)).performCustomAccessibilityActionWithLabel("分享")
        val single = sharedIntent()
        assertEquals(Intent.ACTION_SEND, single.action)
        assertEquals(listOf(Uri.parse(photos[2].contentUri)), single.streams())
        // A single share carries that photo's own mime type as the intent type.
        assertEquals(photos[2].mimeType, single.type)

        // A plain tap on the fourth row, then 分享, shares only photos[3], and no share-method
        // choice is asked for a single photo.
        compose.click(photoRow(4))
        compose.click(hasContentDescription("分享"))
        assertEquals(listOf(Uri.parse(photos[3].contentUri)), sharedIntent().streams())
    }

    @Test
    fun videoMultiSelectShowsPropertiesSharesAndOpensTheCollectionPicker() {
        compose.openVideoHome()
        // The first video in the list's own sort order is the one the first row is expected to
        // hold.
        val video = viewModel.state.value.let { VideoListRules.sortVideos(it.allVideos, it.videoSortOrder).first() }
        compose.onNode(videoRow(1)).performTouchInput { longClick() }
        // With one video selected, 属性 shows its type line; closing the dialog keeps the selection,
        // because 分享 then shares that same video.
        compose.click(hasContentDescription("属性"))
        compose.waitFor(hasText("类型：视频"))
        compose.click(hasText("关闭"))
        compose.click(hasContentDescription("分享"))
        val single = sharedIntent()
        assertEquals(Intent.ACTION_SEND, single.action)
        assertEquals(listOf(Uri.parse(video.contentUri)), single.streams())
        // After the share, the selection still offers 添加到, which opens the collection picker.
        compose.click(hasContentDescription("添加到"))
        compose.waitFor(hasText("添加到影集"))
    }

    @Test
    fun photoFiltersNarrowTheListAndClearingBringsEveryPhotoBack() {
        grantPhotoAccess()
        compose.passGates()
        compose.waitFor(photoRow(1))
        compose.waitUntil(30_000) { photoCount() == 5 }
        val photos = shownPhotos()
        // Copied to a local so the io block uses this instance instead of calling the getter from
        // the worker thread.
        val viewModel = viewModel
        // Notes go onto two of the five photos with append = false; refreshState runs after both,
        // and the wait below sees the second note in a row's description.
        io {
            viewModel.saveNoteDraft(append = false, photo = photos[1], text = "海边的日落")
            viewModel.saveNoteDraft(append = false, photo = photos[3], text = "山上的云")
            viewModel.refreshState()
        }
        compose.waitFor(hasContentDescription("，山上的云。", substring = true))

        compose.click(hasContentDescription("更多操作"))
        compose.click(hasText("筛选"))
        compose.click(hasText("按备注关键字筛选"))
        // The field is matched by its set-text action together with its label, so other text nodes
        // in the dialog don't match.
        compose.onNode(hasSetTextAction() and hasText("备注关键字")).performTextInput("海边")
        // Limiting the match to nodes under a dialog keeps the dialog's 筛选 button apart from the
        // menu entry with the same text.
        compose.click(hasText("筛选") and hasAnyAncestor(isDialog()))
        compose.waitFor(hasText("备注关键字：海边"))
        // Only photos[1]'s note contains 海边, so one row is left.
        compose.waitUntil(30_000) { photoCount() == 1 }
        // Back from a keyword result clears it.
        Espresso.pressBack()
        compose.waitUntil(30_000) { photoCount() == 5 }

        compose.click(hasContentDescription("更多操作"))
        compose.click(hasText("筛选"))
        // 已备注 keeps the two photos that got notes, so the count drops from 5 to 2.
        compose.click(hasText("已备注"))
        compose.waitUntil(30_000) { photoCount() == 2 }
        // Matched as a substring, because the clear control's description holds more than 清除筛选.
        compose.click(hasContentDescription("清除筛选", substring = true))
        compose.waitUntil(30_000) { photoCount() == 5 }

        // day is the day start of the first photo's display time; sameDay counts the photos on
        // that same day, skipping any without a display time, and that count is both part of the
        // option label and the expected row count.
        val day = DateFilterRules.dayStartMillis(PhotoListRules.displayTimeMillis(photos[0])!!)
        val sameDay = photos.count { PhotoListRules.displayTimeMillis(it)?.let(DateFilterRules::dayStartMillis) == day }
        compose.click(hasContentDescription("更多操作"))
        compose.click(hasText("筛选"))
        compose.click(hasText("按时间筛选"))
        // The option label is built with DateFilterRules.optionText, so the test follows the app's
        // own wording.
        compose.click(hasText(DateFilterRules.optionText(day, sameDay, DateFilterRules.MaterialType.Photo)))
        compose.waitUntil(30_000) { photoCount() == sameDay }
        compose.waitFor(hasContentDescription("清除筛选", substring = true))
    }

    /** The rows of the photo list (not only those on screen); 0 while it shows its empty state. */
    private fun photoCount(): Int = compose.onAllNodes(
        SemanticsMatcher.keyIsDefined(SemanticsProperties.CollectionInfo) and
            SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange),
    ).fetchSemanticsNodes().firstOrNull()?.config?.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0
}
