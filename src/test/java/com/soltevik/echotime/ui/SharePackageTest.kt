/*
 * Drives MainActivity to check share packages: zip files written under the archive folder on
 * external storage, made from an album, a video collection, or photos and videos picked in the
 * package manager, then handed to the chooser. A @Before step registers an external dir and
 * empties the folder, so each test sees only its own zips. All-files access is set through the
 * shadow AppOpsManager. awaitShareSheet moves the main looper forward in 200 ms steps until the
 * chooser starts. Assertions read the folder directly: file names, zip entries against media
 * display names, and files removed by the manager or by the clean-up at start.
 */
package com.soltevik.echotime.ui

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.acceptConsent
import com.soltevik.echotime.click
import com.soltevik.echotime.data.repository.CreateAlbumResult
import com.soltevik.echotime.data.repository.CreateVideoCollectionResult
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.settings.SettingsRepository
import com.soltevik.echotime.domain.rules.SharePackageRules
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** 打包分享 and 压缩包管理: packages of an album or of picked photos and videos, the manager, the clean-up. */
@RunWith(RobolectricTestRunner::class)
class SharePackageTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val packagesDir get() = File(Environment.getExternalStorageDirectory(), SharePackageRules.archiveRelativePath)

    // Robolectric lists no external storage volume, which Environment.isExternalStorageManager reads.
    @Before
    fun emptyPackagesFolder() {
        // The recursive delete clears any zips already in the folder, so packageNames starts empty
        // in every test.
        ShadowEnvironment.addExternalDir("sdcard")
        packagesDir.deleteRecursively()
    }

    /**
     * listFiles gives null when the folder doesn't exist, and orEmpty turns that into an empty
     * list; names are sorted so comparisons don't depend on file-system order.
     */
    private fun packageNames(): List<String> = packagesDir.listFiles().orEmpty().map { it.name }.sorted()

    /** All-files access as the system settings page would set it. */
    private fun setArchiveAccess(granted: Boolean) {
        // Sets the manage_external_storage app op for this app's uid and package, with
        // MODE_ERRORED used for refusal.
        val mode = if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:manage_external_storage", app.applicationInfo.uid, app.packageName, mode)
    }

    /** 我的 → 压缩包管理, which sits below the screen's edge on 我的. */
    private fun openPackageManager() {
        compose.click(hasText("我的"))
        compose.waitFor(hasContentDescription("压缩包管理"))
        compose.onNode(hasContentDescription("压缩包管理")).performScrollTo()
        compose.click(hasContentDescription("压缩包管理"))
    }

    /**
     * The name must sit between full-width commas in the row's description, so 乙.zip doesn't also
     * match the row for 乙-2.zip.
     */
    private fun packageRow(name: String) = hasContentDescription("，$name，", substring = true)

    /**
     * Keeps dialog buttons apart from buttons elsewhere on screen that have the same text.
     */
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    /** Lets the package's progress time pass until the share sheet opens; returns the shared zip's uri. */
    private fun awaitShareSheet(): Uri {
        compose.waitUntil(30_000) {
            // idle alone runs only tasks already due, while idleFor also moves the clock forward
            // 200 ms on each poll, so timed progress steps can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            shadowOf(compose.activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER
        }
        // Consumes the chooser intent and unwraps the ACTION_SEND inside it, using the typed
        // getParcelableExtra overloads.
        val send = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The zip is shared as a content uri under the app's FileProvider authority.
        assertEquals("com.soltevik.echotime.fileprovider", uri.authority)
        return uri
    }

    /**
     * Opens the named package inside packagesDir and returns its sorted entry names; use closes
     * the ZipFile afterwards.
     */
    private fun entriesOf(name: String): List<String> =
        ZipFile(File(packagesDir, name)).use { zip -> zip.entries().toList().map { it.name }.sorted() }

    /**
     * Writes a small valid zip with one text entry, then sets its modified time; the clean-up test
     * uses this to age a package.
     */
    private fun writePackage(name: String, lastModified: Long = System.currentTimeMillis()) {
        packagesDir.mkdirs()
        val file = File(packagesDir, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("note.txt"))
            zip.write("听见时光".toByteArray())
            zip.closeEntry()
        }
        // Set after the stream has closed, because writing would otherwise update the time again.
        file.setLastModified(lastModified)
    }

    @Test
    fun anAlbumIsPackagedAfterTheStorageAccessAndACancelledPackageLeavesNothing() {
        grantPhotoAccess()
        // Access starts refused, so 打包分享 first shows the authorisation prompt.
        setArchiveAccess(false)
        compose.passGates()
        val viewModel = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]
        // waitForIdle inside the condition lets Compose settle between checks until all five
        // photos are loaded.
        compose.waitUntil(30_000) { compose.waitForIdle(); viewModel.state.value.allPhotos.size == 5 }
        val photos = viewModel.state.value.allPhotos.take(3)
        // The album is created and filled on a worker thread that is joined before going on; the
        // cast to Created fails the test on any other result.
        thread {
            runBlocking {
                val id = (viewModel.albumRepository.createAlbum("旅行") as CreateAlbumResult.Created).albumId
                viewModel.albumRepository.addToAlbum(id, photos.map { it.photoKey })
            }
        }.join()
        compose.runOnUiThread { viewModel.refresh() }
        compose.click(hasText("图集"))
        val album = hasContentDescription("旅行，3张图片。双击进入，长按管理。")
        compose.waitFor(album)
        compose.onNode(album).performTouchInput { longClick() }
        compose.click(hasContentDescription("打包分享"))

        // Without all-files access the prompt leads to the system page; back with it, the choice opens.
        compose.click(hasText("去授权"))
        // The prompt's button starts the system all-files page; nextStartedActivity consumes that
        // intent, so awaitShareSheet later sees only the chooser.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(compose.activity).nextStartedActivity.action)
        setArchiveAccess(true)
        // Stepping to STARTED and then RESUMED plays the return from the settings page; the level
        // choice opens only after this resume, now that access is granted.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitFor(hasText("选择压缩等级"))
        compose.waitFor(hasText("3张图片"))
        // 快速 picks a compression level here; the second run below doesn't pick one.
        compose.click(hasText("快速"))
        compose.click(inDialog("开始打包"))
        compose.waitFor(hasText("正在打包"))
        // Cancelling needs a confirm in a dialog, and afterwards the folder must end up empty,
        // with no partial zip left behind.
        compose.click(hasText("取消打包"))
        compose.click(inDialog("确定"))
        compose.waitFor(hasText("已取消打包"))
        compose.waitUntil(30_000) { packageNames().isEmpty() }

        compose.onNode(album).performTouchInput { longClick() }
        compose.click(hasContentDescription("打包分享"))
        compose.click(inDialog("开始打包"))
        val uri = awaitShareSheet()
        val name = packageNames().single()
        // The name is the prefix, 图片 for a photo package, 14 digits and .zip; the shared uri's
        // last segment is that same file name.
        assertTrue(name, Regex("""听见时光分享-图片-\d{14}\.zip""").matches(name))
        assertEquals(name, uri.lastPathSegment)
        // Entries are named after each photo's display name, so the sorted lists must match.
        assertEquals(photos.map { it.displayName }.sorted(), entriesOf(name))
    }

    @Test
    fun aVideoCollectionIsPackagedFromItsMenu() {
        // Access is granted before the start, so 打包分享 goes straight to the packaging dialog.
        setArchiveAccess(true)
        compose.openVideoHome()
        val viewModel = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]
        val videos = viewModel.state.value.allVideos
        thread {
            runBlocking {
                val id = (viewModel.videoCollectionRepository.createCollection("旅行") as CreateVideoCollectionResult.Created).collectionId
                viewModel.videoCollectionRepository.addToCollection(id, videos.map { it.videoKey })
            }
        }.join()
        compose.runOnUiThread { viewModel.refreshVideos() }
        compose.click(hasText("影集"))
        val collection = hasContentDescription("旅行，2个视频。双击进入，长按管理。")
        compose.waitFor(collection)
        compose.onNode(collection).performTouchInput { longClick() }
        compose.click(hasContentDescription("打包分享"))
        compose.waitFor(hasText("2个视频"))
        compose.click(inDialog("开始打包"))
        val uri = awaitShareSheet()
        val name = packageNames().single()
        // 视频 in the name marks a package of videos.
        assertTrue(name, Regex("""听见时光分享-视频-\d{14}\.zip""").matches(name))
        assertEquals(name, uri.lastPathSegment)
        assertEquals(videos.map { it.displayName }.sorted(), entriesOf(name))
    }

    @Test
    fun photosAndVideosPickedAcrossTheTabsMakeOnePackage() {
        grantPhotoAccess()
        grantVideoAccess()
        setArchiveAccess(true)
        compose.passGates()
        val viewModel = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]
        // Both the photo and the video lists must be loaded before items are picked across the
        // tabs.
        compose.waitUntil(30_000) { compose.waitForIdle(); viewModel.state.value.allPhotos.size == 5 && viewModel.state.value.allVideos.size == 2 }
        openPackageManager()
        // The manager starts empty because the @Before step cleared the folder.
        compose.waitFor(hasText("暂无压缩包。"))
        compose.click(hasContentDescription("新建压缩包"))
        compose.click(photoRow(1))
        compose.click(photoRow(2))
        compose.click(hasText("视频"))
        compose.click(videoRow(1))
        // The selection carries over the tab switch: two photos and one video.
        compose.waitFor(hasText("已选2张图片，1个视频"))
        compose.click(hasContentDescription("开始打包"))
        compose.waitFor(hasText("2张图片、1个视频"))
        compose.click(inDialog("开始打包"))
        awaitShareSheet()
        val name = packageNames().single()
        // A mixed pick uses 素材 in the name; only the prefix is checked here.
        assertTrue(name, name.startsWith("听见时光分享-素材-"))
        val state = viewModel.state.value
        assertEquals((state.allPhotos.take(2).map { it.displayName } + state.allVideos.first().displayName).sorted(), entriesOf(name))
        // The package shows in the manager.
        compose.click(hasText("返回"))
        compose.waitFor(hasText(name))
    }

    @Test
    fun theManagerSharesRenamesAndDeletesPackages() {
        setArchiveAccess(true)
        // Both packages exist before the app starts, so the manager lists them when it opens.
        writePackage("甲.zip")
        writePackage("乙.zip")
        compose.passGates()
        openPackageManager()
        // Tapping a row opens its action dialog, and 分享 there shares the file under its own name.
        compose.click(packageRow("甲.zip"))
        compose.click(inDialog("分享"))
        assertEquals("甲.zip", awaitShareSheet().lastPathSegment)

        compose.click(packageRow("甲.zip"))
        compose.click(inDialog("重命名"))
        // Renaming 甲 to 乙 clashes with 乙.zip, so the file becomes 乙-2.zip and both names remain on
        // disk.
        compose.onNode(hasSetTextAction()).performTextReplacement("乙")
        compose.click(inDialog("保存"))
        compose.waitFor(hasText("已重命名压缩包"))
        compose.waitFor(hasText("乙-2.zip"))
        assertEquals(listOf("乙-2.zip", "乙.zip"), packageNames())

        // A long press selects one package, 全选 extends the selection to both, and the confirmed
        // delete removes both files from disk.
        compose.onNode(packageRow("乙.zip")).performTouchInput { longClick() }
        compose.waitFor(hasText("已选1个压缩包"))
        compose.click(hasText("全选"))
        compose.waitFor(hasText("已选2个压缩包"))
        compose.click(hasText("删除"))
        compose.click(inDialog("删除"))
        compose.waitFor(hasText("已删除2个压缩包"))
        compose.waitFor(hasText("暂无压缩包。"))
        assertEquals(emptyList<String>(), packageNames())
    }

    @Test
    fun packagesOlderThanTheCleanUpSettingAreRemovedAtStart() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        // Modified two days back, so it is older than the one_day option; 新.zip keeps the current
        // time.
        writePackage("旧.zip", System.currentTimeMillis() - 2 * day)
        writePackage("新.zip")
        thread {
            // The option is stored through SettingsRepository before consent is accepted, with the
            // stored key turned into an option by SharePackageRules.
            runBlocking { SettingsRepository(EchoTimeDatabase.get(app).appSettingDao()).setArchiveCleanupOption(SharePackageRules.cleanupOptionFromStored("one_day")) }
        }.join()
        // Only consent is accepted; while the disclaimer shows, the old package has to disappear
        // within 60 s and 新.zip has to stay.
        compose.acceptConsent()
        compose.waitFor(hasText("免责声明"))
        compose.waitUntil(60_000) { packageNames() == listOf("新.zip") }
    }
}
