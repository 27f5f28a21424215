/*
 * Downloads the update APK named by the manifest that checkForUpdate returns into the updates
 * folder under the cache directory. It checks four outcomes: a matching package, a wrong hash, a
 * package signed with a key other than the installed app's, and a transfer broken once by the
 * progress callback. installSigningCertificate sets the installed app's signing certificate before
 * each test, and the two shadow classes in @Config take the place of platform classes under
 * Robolectric. Each Failed result carries the message AppUpdateRules gives and leaves no file
 * behind.
 */
package com.soltevik.echotime.data.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.BuildConfig
import com.soltevik.echotime.domain.model.AppUpdateManifest
import com.soltevik.echotime.domain.rules.AppUpdateRules
import com.soltevik.echotime.ShadowArchiveSigningInfo
import com.soltevik.echotime.ShadowMemoryMappedFileDataSource
import com.soltevik.echotime.installSigningCertificate
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers

/** AppUpdateRepository.downloadUpdate against the updates.example stand-in and its APK. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, ShadowArchiveSigningInfo::class])
class AppUpdateDownloadTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AppUpdateRepository(context)
    /**
     * The package for version 1.0.109, which downloads are compared with byte for byte.
     */
    private val apk = File("stubs/updates/apk/echotime-1.0.109.apk")

    @Before
    fun startStandIns() {
        StubServers.start()
        StubServers.reset()
        // Installs the default signing certificate, which the signature test replaces with
        // another.
        installSigningCertificate(context)
    }

    /**
     * Fails with a ClassCastException if the check returns anything other than Available.
     */
    private fun manifest(): AppUpdateManifest = runBlocking {
        (repository.checkForUpdate(BuildConfig.VERSION_CODE) as AppUpdateCheckResult.Available).manifest
    }

    /**
     * The download folder, or an empty list when the folder does not exist.
     */
    private fun updateFiles() = File(context.cacheDir, "updates").listFiles().orEmpty().toList()

    @Test
    fun aPackageOfThisAppSignedWithTheInstalledKeyIsReady() = runBlocking {
        // A package left over from an earlier download goes first.
        File(context.cacheDir, "updates").mkdirs()
        // A stale APK from an earlier download, which must be gone afterwards.
        File(context.cacheDir, "updates/echotime-1.0.100.apk").writeText("old")

        val result = repository.downloadUpdate(manifest()) { _, _ -> }

        val ready = result as AppUpdateDownloadResult.Ready
        // Only the downloaded file remains, because the stale one was removed.
        assertEquals(listOf(File(ready.filePath)), updateFiles())
        assertTrue(apk.readBytes().contentEquals(File(ready.filePath).readBytes()))
    }

    @Test
    fun aHashMismatchIsRefusedAndTheFileRemoved() = runBlocking {
        // Only the expected hash changes, so the downloaded bytes no longer match it.
        val wrongHash = manifest().copy(apkSha256 = "0".repeat(64))

        val result = repository.downloadUpdate(wrongHash) { _, _ -> }

        assertEquals(AppUpdateDownloadResult.Failed(AppUpdateRules.packageValidationFailureMessage()), result)
        // The rejected file is deleted.
        assertEquals(emptyList<File>(), updateFiles())
    }

    @Test
    fun aPackageSignedWithAnotherKeyIsRefused() = runBlocking {
        // The installed app is now signed with another key (the stand-in server's TLS key).
        installSigningCertificate(context, "stubs/stub-tls.p12")

        // The same package now fails the signature check.
        val result = repository.downloadUpdate(manifest()) { _, _ -> }

        assertEquals(AppUpdateDownloadResult.Failed(AppUpdateRules.signatureValidationFailureMessage()), result)
        // No file is kept after a signature refusal either.
        assertEquals(emptyList<File>(), updateFiles())
    }

    @Test
    fun aBrokenDownloadResumesFromTheBytesAlreadyWritten() = runBlocking {
        // Every downloaded byte count reported to the callback, in order.
        val progress = mutableListOf<Long>()
        var broken = false

        val result = repository.downloadUpdate(manifest()) { downloaded, _ ->
            progress += downloaded
            // The connection drops once, after the first bytes were written.
            if (downloaded > 0 && !broken) {
                broken = true
                // Thrown from the progress callback once, after the first positive count, as if
                // the connection had reset.
                throw IOException("Connection reset")
            }
        }

        val ready = result as AppUpdateDownloadResult.Ready
        // Index 1 is taken as the break point, so the first report is expected to be zero bytes
        // and the second to be the first positive count.
        val brokenAt = progress[1]
        assertTrue(brokenAt in 1 until apk.length())
        // The bytes after the break continue from where it broke, not from zero.
        assertTrue(progress.drop(2).all { it > brokenAt })
        // The final report equals the APK's length.
        assertEquals(apk.length(), progress.last())
        val sha = MessageDigest.getInstance("SHA-256").digest(File(ready.filePath).readBytes())
        // The resumed file has the same SHA-256 digest as the APK.
        assertTrue(sha.contentEquals(MessageDigest.getInstance("SHA-256").digest(apk.readBytes())))
        // At least one report came after the break.
        assertFalse(progress.drop(2).isEmpty())
    }
}
