/*
 * Builds, renames, lists and deletes zip packages through SharePackageRepository, using photos
 * that MediaStoreRepository lists from a StubMediaStore over stubs/media. Repository calls run on
 * a worker thread through onWorkerThread while the test thread keeps the main Looper idle, because
 * progress is posted there. The tests check the counter added to a taken name, that a cancelled
 * build leaves the archive folder empty, and that files outside that folder are left alone.
 */
package com.soltevik.echotime.data.share

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.data.media.MediaStoreRepository
import com.soltevik.echotime.domain.rules.SharePackageRules
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubMediaStore

/** SharePackageRepository on the stand-in media store: name clashes, cancelling, files it does not manage. */
@RunWith(RobolectricTestRunner::class)
class SharePackageRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The folder under external storage where packages are written, which the cancel test expects
     * to be empty.
     */
    private val archiveDir = File(Environment.getExternalStorageDirectory(), SharePackageRules.archiveRelativePath)
    private val option = SharePackageRules.defaultCompressionOption()
    private lateinit var items: List<SharePackageItem>

    @Before
    fun installMediaStore() {
        StubMediaStore.install(File("stubs/media"))
        // Each photo becomes a SharePackageItem with its display name, content Uri and size.
        items = onWorkerThread { MediaStoreRepository(context).loadImages(emptyList()).photos }
            .map { SharePackageItem(it.displayName, Uri.parse(it.contentUri), it.size) }
    }

    /** Progress is reported on the main thread, which is the test's: it is run here while the work goes on. */
    private fun <T> onWorkerThread(block: suspend () -> T): T {
        val result = CompletableFuture<Result<T>>()
        // runCatching captures a failure so that getOrThrow rethrows it on the test thread instead
        // of losing it on the worker.
        thread { result.complete(runCatching { runBlocking { block() } }) }
        while (!result.isDone) {
            // Runs whatever the worker posted to the main Looper, such as progress callbacks, then
            // sleeps briefly before checking again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return result.get().getOrThrow()
    }

    @Test
    fun aTakenNameGetsACounterForNewAndRenamedPackages() {
        val repository = SharePackageRepository(context)
        // A name given without .zip gets the extension added.
        val first = onWorkerThread { repository.createZipPackage(items, option, "旅行") { } }
        // Given with .zip, this name matches the first package's, so -2 is added before the
        // extension.
        val second = onWorkerThread { repository.createZipPackage(items.take(1), option, "旅行.zip") { } }
        assertEquals("旅行.zip", first.name)
        assertEquals("旅行-2.zip", second.name)
        // The first package holds one entry per item, named by its display name.
        ZipFile(first).use { zip -> assertEquals(items.map { it.displayName }.sorted(), zip.entries().toList().map { it.name }.sorted()) }

        val renamed = onWorkerThread { repository.renameArchivePackage(first, "旅行-2") }
        // The name 旅行-2 is already taken by the second package, so renaming to it adds another
        // counter, giving 旅行-2-2.zip.
        assertEquals("旅行-2-2.zip", renamed.name)
        // The package is handed on by a content Uri that another app can open.
        assertEquals(renamed.sizeBytes, context.contentResolver.openInputStream(renamed.contentUri)!!.use { it.readBytes().size.toLong() })
        // Keeping its own name earns no counter.
        assertEquals("旅行-2.zip", onWorkerThread { repository.renameArchivePackage(second, "旅行-2") }.name)
        // The listing shows both packages under their current names, each with a content Uri.
        val listed = onWorkerThread { repository.listArchivePackages() }
        assertEquals(setOf("旅行-2.zip", "旅行-2-2.zip"), listed.map { it.name }.toSet())
        assertEquals(setOf("content"), listed.map { it.contentUri.scheme }.toSet())
    }

    @Test
    fun aCancelledPackageLeavesNoFile() {
        val repository = SharePackageRepository(context)
        val cancelled = onWorkerThread {
            var job: Job? = null
            kotlinx.coroutines.coroutineScope {
                job = launch {
                    // The coroutine cancels its own job from the progress callback after the first
                    // item.
                    repository.createZipPackage(items, option, "取消") { progress ->
                        if (progress.processedItems == 1) job!!.cancel()
                    }
                }
            }
            // coroutineScope returns only after the cancelled child finishes, so isCancelled is
            // read once the job is done.
            job!!.isCancelled
        }
        assertTrue(cancelled)
        // No partial zip remains in the archive folder.
        assertEquals(emptyList<String>(), archiveDir.listFiles().orEmpty().map { it.name })
    }

    @Test
    fun packagesOutsideTheFolderAreNeitherDeletedNorRenamed() {
        val repository = SharePackageRepository(context)
        // A file in the cache folder, outside the archive folder.
        val outside = File(context.cacheDir, "x.zip").apply { writeText("zip") }
        // No package is deleted, and the file is still there.
        assertEquals(0, onWorkerThread { repository.deleteArchivePackages(listOf(outside)) })
        assertTrue(outside.isFile)
        // Renaming the file fails, and it is not moved.
        assertTrue(runCatching { onWorkerThread { repository.renameArchivePackage(outside, "y") } }.isFailure)
        assertTrue(outside.isFile)
    }
}
