/*
 * Changes settings through the screens as a user would, and checks that they act and survive a
 * restart. tap scrolls the n-th match into view before clicking, and openSettings walks 我的 → 设置 →
 * a page. restart waits until the running view model shows the last change, clears the activity's
 * view model store, recreates the activity and returns the freshly loaded state; reopen then finds
 * the page again. Other tests render the window to a bitmap to judge the theme, detect a photo
 * added while paused, or read the intents the 关于 page starts.
 */
package com.soltevik.echotime.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.soltevik.echotime.BuildConfig
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import com.soltevik.echotime.domain.model.DetailMenuAction
import com.soltevik.echotime.domain.model.MediaSpeechField
import com.soltevik.echotime.domain.rules.AboutPageRules
import com.soltevik.echotime.domain.rules.DisplayMode
import com.soltevik.echotime.domain.rules.ForegroundNewMediaSettings
import com.soltevik.echotime.domain.rules.UiCopyRules
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import java.time.LocalDate
import androidx.lifecycle.Lifecycle
import java.awt.image.BufferedImage
import java.io.File
import kotlin.math.abs
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import stubs.StubMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 设置 and 关于 of 我的: each setting changed as a user does, then seen where it acts. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /** Scrolls to the n-th node that matches (settings pages are longer than the screen), then taps it. */
    private fun tap(matcher: SemanticsMatcher, index: Int = 0) {
        // The merged tree: a switch row's label is merged into the row.
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        // Matches are indexed in merged-tree order. performScrollTo needs a scrollable ancestor
        // and brings the node on screen so that the click lands.
        compose.onAllNodes(matcher)[index].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * A switch row merges its label and its toggleable state into one node, so both matchers must
     * hit that same node.
     */
    private fun switchRow(label: String) = hasText(label) and isToggleable()

    private fun openSettings(title: String? = null) {
        compose.passGates()
        compose.click(hasText("我的"))
        tap(hasContentDescription("设置"))
        if (title != null) {
            tap(hasContentDescription(title))
            compose.waitFor(hasText(title))
        }
    }

    /**
     * The app's view model is dropped and the activity made again: the settings come back from storage.
     * [saved] tells when the last change has been stored, as the state changes after its save.
     */
    private fun restart(saved: (EchoTimeUiState) -> Boolean = { true }): EchoTimeUiState {
        val scenario = compose.activityRule.scenario
        lateinit var running: EchoTimeViewModel
        scenario.onActivity { running = ViewModelProvider(it)[EchoTimeViewModel::class.java] }
        // Waits on the saved predicate before anything is dropped. Tearing down sooner could leave
        // the last change unstored, and the reloaded state would then lack it.
        compose.waitUntil(30_000) { compose.waitForIdle(); saved(running.state.value) }
        // View models outlive a plain recreate, so the store is cleared; this forces a new view
        // model, which must load from storage.
        scenario.onActivity { it.viewModelStore.clear() }
        scenario.recreate()
        lateinit var viewModel: EchoTimeViewModel
        // A fresh provider lookup after recreate returns the new view model, not the one captured
        // above.
        scenario.onActivity { viewModel = ViewModelProvider(it)[EchoTimeViewModel::class.java] }
        // waitForIdle lets the main thread run the loading's steps.
        compose.waitUntil(30_000) { compose.waitForIdle(); viewModel.state.value.settingsLoaded }
        return viewModel.state.value
    }

    /** After a restart the app may come back on the page it showed, or on the home. */
    private fun reopen(title: String) {
        compose.waitUntil(30_000) {
            listOf(hasText(title), hasText("我的")).any { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        }
        // The app came back on the home, so the test walks to the page again.
        if (compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isEmpty()) {
            compose.click(hasText("我的"))
            tap(hasContentDescription("设置"))
            tap(hasContentDescription(title))
        }
        compose.waitFor(hasText(title))
    }

    @Test
    fun everySettingsEntryOpensItsPage() {
        openSettings()
        UiCopyRules.settingsCategoryTitles().forEach { title ->
            tap(hasContentDescription(title))
            compose.waitFor(hasText(title))
            // 返回 goes back to the category list, and that entry is waited for before the next
            // title is tapped.
            compose.click(hasText("返回"))
            compose.waitFor(hasContentDescription(title))
        }
    }

    @Test
    fun listSpeechOrderReachesThePhotoRowsAndVideoFieldsAreKept() {
        // Photo access lets the photo list have rows, so their new label order can be checked.
        grantPhotoAccess()
        openSettings("列表播报")
        // The first 拍摄时间 belongs to 图片列表, the second to 视频列表.
        tap(hasContentDescription("上移拍摄时间"), 0)
        // 时长 exists only in the video list; turning it off shows up below as isEnabled(Duration)
        // being false.
        tap(switchRow("时长"))
        tap(hasContentDescription("上移备注"), 1)
        compose.click(hasText("返回"))
        compose.click(hasText("返回"))
        compose.click(hasText("照片"))
        // The row now reads the date before the number, as in "拍摄时间：…，图片1。".
        compose.waitFor(SemanticsMatcher("photo row read date first") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()
                ?.matches(Regex("拍摄时间：.*，图片1。")) == true
        })
        val state = restart { it.videoSpeechSettings.order.first() == MediaSpeechField.Number }
        // Date moved up one place in the photo order. The video order keeps Number first and has
        // Note ahead of Duration.
        assertEquals(listOf(MediaSpeechField.Date, MediaSpeechField.Number, MediaSpeechField.Note), state.photoSpeechSettings.order)
        assertEquals(listOf(MediaSpeechField.Number, MediaSpeechField.Date, MediaSpeechField.Note, MediaSpeechField.Duration), state.videoSpeechSettings.order)
        assertFalse(state.videoSpeechSettings.isEnabled(MediaSpeechField.Duration))
    }

    @Test
    fun aiSettingsKeepThinkingAndTheQualityModelWithItsAudio() {
        openSettings("AI 功能设置")
        compose.waitFor(hasText("当前模式不识别视频中的声音"))
        tap(switchRow("图片 AI 描述深度思考"))
        // Choosing 高质量模式 switches the page's notice to say that the video's sound is recognized as
        // well; the restart checks that audio stays on.
        tap(hasText("高质量模式") and isSelectable())
        compose.waitFor(hasText("当前模式会同时识别视频中的声音"))
        val state = restart { it.aiVideoDescriptionIncludeAudio }
        assertTrue(state.aiDescriptionThinkingEnabled)
        assertEquals("quality", state.aiVideoDescriptionModelOption)
        assertTrue(state.aiVideoDescriptionIncludeAudio)
    }

    @Test
    fun detailAnnouncementsAreKeptPerMedia() {
        openSettings("切换时播报")
        // Index 0 is the photo section's switch and index 1 the video section's, so only the photo
        // number and the video note end up false.
        tap(switchRow("播报序号"), 0)
        tap(switchRow("播报备注"), 1)
        val state = restart { it.detailVideoAnnounceNote == false }
        assertEquals(listOf(false, true, true, false), with(state) {
            listOf(detailPhotoAnnounceNumber, detailPhotoAnnounceNote, detailVideoAnnounceNumber, detailVideoAnnounceNote)
        })
    }

    @Test
    fun bottomBarShowsAtMostThreeMovesAndRestoresItsDefaults() {
        openSettings("底部操作栏")
        // Turning 属性 on in the photo section makes four actions visible while the bar shows at
        // most three, so 添加到 is moved to 更多.
        tap(switchRow("属性"), 0)
        // A fourth action takes the place of the last one shown.
        compose.waitFor(hasText("底部最多显示3个操作，添加到已移到更多操作"))
        tap(hasContentDescription("上移属性"), 0)
        // Index 1 is the video section's 分享, which is turned off here, leaving PhotoDescribe and
        // AddTo.
        tap(switchRow("分享"), 1)
        val videoShown = setOf(DetailMenuAction.PhotoDescribe, DetailMenuAction.AddTo)
        var state = restart { it.videoDetailBottomMenuSettings.visibleActions == videoShown }
        // After the restart, the photo bar shows PhotoDescribe, Share and Properties; AddTo has
        // dropped out.
        assertEquals(setOf(DetailMenuAction.PhotoDescribe, DetailMenuAction.Share, DetailMenuAction.Properties), state.photoDetailBottomMenuSettings.visibleActions)
        assertEquals(DetailMenuAction.Properties, state.photoDetailBottomMenuSettings.order[3])
        assertEquals(setOf(DetailMenuAction.PhotoDescribe, DetailMenuAction.AddTo), state.videoDetailBottomMenuSettings.visibleActions)
        reopen("底部操作栏")
        // Restoring the photo defaults leaves the video bar as it was set above.
        tap(hasContentDescription("恢复图片详情默认操作栏"))
        state = restart { it.photoDetailBottomMenuSettings == DetailBottomMenuSettings.photoDefault() }
        assertEquals(DetailBottomMenuSettings.photoDefault(), state.photoDetailBottomMenuSettings)
        assertEquals(setOf(DetailMenuAction.PhotoDescribe, DetailMenuAction.AddTo), state.videoDetailBottomMenuSettings.visibleActions)
    }

    @Test
    fun quickRemarkSwitchShowsItsNoticeWhenTurnedOn() {
        openSettings("显示设置")
        // The only switch of the page; its texts are the code's own.
        val label = compose.onNode(isToggleable()).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // The notice is titled like the switch.
        val notice = isDialog() and hasAnyDescendant(hasText(label))
        // The label was read from the node rather than written into the test, and the notice is
        // matched by it; turning the switch on must bring up that dialog.
        tap(isToggleable())
        compose.waitFor(notice)
        // Tapping a clickable node inside the notice closes it, and the switch stays on.
        compose.click(hasClickAction() and hasAnyAncestor(notice))
        compose.onAllNodes(notice).assertCountEquals(0)
        compose.onNode(isToggleable()).assertIsOn()
        assertTrue(restart { it.quickRemarkSwitch }.quickRemarkSwitch)
        reopen("显示设置")
        // Turning the switch off brings up no notice.
        tap(isToggleable())
        compose.onAllNodes(notice).assertCountEquals(0)
        assertFalse(restart { !it.quickRemarkSwitch }.quickRemarkSwitch)
    }

    @Test
    fun shareCompressionAndArchiveCleanupAreKept() {
        openSettings(UiCopyRules.minePackagesEntryLabel())
        tap(hasText("极限压缩") and isSelectable())
        tap(hasContentDescription("七天，自动清理压缩包"))
        // The restart waits on the cleanup option, the later of the two changes, before both
        // stored names are compared.
        val state = restart { it.archiveCleanupOption.storedName == "seven_days" }
        assertEquals("maximum", state.shareCompressionOption.storedName)
        assertEquals("seven_days", state.archiveCleanupOption.storedName)
    }

    @Test
    fun newContentNoticeSettingsAreKept() {
        openSettings("新增内容提醒")
        // 提醒新增视频 goes off and scroll-to-top goes on, while the new-photo notice stays true.
        tap(switchRow("提醒新增视频"))
        tap(switchRow("有新增图片时回到照片列表顶部"))
        assertEquals(
            ForegroundNewMediaSettings(notifyNewPhotos = true, notifyNewVideos = false, scrollNewPhotosToTop = true),
            restart { it.foregroundNewMediaSettings.scrollNewPhotosToTop }.foregroundNewMediaSettings,
        )
    }

    @Test
    fun aPhotoAddedWhileTheAppWasAwayIsToldOfOnReturn() {
        val folder = createTempDirectory("media").toFile()
        // Copies the media into a temporary folder, so a file can be added without touching
        // stubs/media.
        File("stubs/media").copyRecursively(folder)
        StubMediaStore.install(folder)
        grantPhotoAccess()
        compose.passGates()
        compose.waitFor(photoRow(5))
        // A photo taken while the app was in the background.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", File(folder, "zz-new.jpg"))
        // After a 40×30 JPEG is written, the folder is installed again so that the media store
        // lists six photos.
        StubMediaStore.install(folder)
        // Going from RESUMED to STARTED pauses the activity, and going back resumes it: the return
        // on which the test expects the new photo to be noticed.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitFor(hasText("新增1张图片"))
        compose.waitFor(photoRow(6))
    }

    private fun screen(): Bitmap {
        compose.waitForIdle()
        // Draws the decor view into an ARGB bitmap. Its pixels are real only under native graphics
        // mode, which the theme test sets.
        val view = compose.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun backgroundIsDark(): Boolean {
        val bitmap = screen()
        // A corner of the page below its cards: the theme's background.
        val pixel = bitmap.getPixel(2, bitmap.height - 2)
        // Counts as dark when the three channels average below 128. For example, (30,30,30) sums
        // to 90 < 384 and is dark, while white's 765 is not.
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128
    }

    /** The luminance of what a text is drawn on (the commonest pixel of its box) and of its letters (the farthest from it). */
    private fun fillAndLetters(text: String): Pair<Float, Float> {
        val box = compose.onAllNodes(hasText(text), useUnmergedTree = true)[0].fetchSemanticsNode().boundsInWindow
        val bitmap = screen()
        // Collects the luminance of every pixel inside the bounds of the first unmerged node with
        // that text.
        val shades = (box.left.toInt() until box.right.toInt()).flatMap { x ->
            (box.top.toInt() until box.bottom.toInt()).map { y -> Color.luminance(bitmap.getPixel(x, y)) }
        }
        // The commonest luminance is taken as the fill, and the letters are whatever shade lies
        // farthest from it.
        val fill = shades.groupingBy { it }.eachCount().maxBy { it.value }.key
        return fill to shades.maxBy { abs(it - fill) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun displayModeDarkensTheThemeAndIsKept() {
        openSettings("显示设置")
        assertFalse(backgroundIsDark())
        tap(hasText("深色模式") and isSelectable())
        // The theme changes once the mode is saved.
        compose.waitUntil(30_000) { backgroundIsDark() }
        // The cards go dark too, under light text, and so does the page title.
        for (text in listOf("浅色模式", "显示设置")) {
            val (fill, letters) = fillAndLetters(text)
            // For example, a fill of 0.05 with letters at 0.9 passes: the fill is below 0.1 and
            // the contrast is above 0.5.
            assertTrue("$text: $fill / $letters", fill < 0.1f && letters - fill > 0.5f)
        }
        // The dark mode must come back from storage, and the theme must be dark again after the
        // recreate.
        assertEquals(DisplayMode.Dark, restart { it.displayMode == DisplayMode.Dark }.displayMode)
        assertTrue(backgroundIsDark())
        reopen("显示设置")
        tap(hasText("浅色模式") and isSelectable())
        compose.waitUntil(30_000) { !backgroundIsDark() }
    }

    @Test
    fun aboutShowsVersionFilingAndCopyrightAndOpensLinksInTheBrowser() {
        compose.passGates()
        compose.click(hasText("我的"))
        tap(hasContentDescription("关于听见时光"))
        compose.waitFor(hasText("版本 ${BuildConfig.VERSION_NAME}"))
        compose.waitFor(hasText(AboutPageRules.COPYRIGHT_CHINESE_LINE))
        compose.waitFor(hasText(AboutPageRules.copyrightEnglishLine(LocalDate.now().year)))
        // Each tap is followed by nextStartedActivity, which takes that start off the queue. So
        // the list holds the privacy link's intent first and the filing link's second.
        val opened = listOf(AboutPageRules.PRIVACY_POLICY_LABEL, AboutPageRules.BEIAN_NUMBER).map {
            tap(hasContentDescription(it))
            shadowOf(compose.activity).nextStartedActivity
        }
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), opened.map { it.action })
        assertEquals(listOf(AboutPageRules.PRIVACY_POLICY_URL, AboutPageRules.BEIAN_URL), opened.map { it.dataString })
    }
}
