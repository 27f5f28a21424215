/*
 * Runs AppUpdateRepository.checkForUpdate with the app's own BuildConfig.VERSION_CODE as the
 * installed version, after StubServers has started. The served data must give an Available result
 * whose manifest names version 109 and its APK address, with a history of that one version.
 */
package com.soltevik.echotime.data.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.BuildConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** The app's AppUpdateRepository against the updates.example stand-in, which serves stubs/updates/. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateRepositoryStandInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test, so the servers are answering before the repository sends its request.
     */
    @Before
    fun startStandIns() = StubServers.start()

    @Test
    fun findsTheNewerVersion() = runBlocking {
        val result = AppUpdateRepository(context).checkForUpdate(BuildConfig.VERSION_CODE)

        // The cast throws ClassCastException if the result is any other AppUpdateCheckResult, and
        // that fails the test.
        val available = result as AppUpdateCheckResult.Available
        assertEquals(109, available.manifest.versionCode)
        assertEquals("https://updates.example/update/android/apk/echotime-1.0.109.apk", available.manifest.apkUrl)
        assertEquals(listOf(109), available.history.map { it.versionCode })
    }
}
