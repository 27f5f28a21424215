/*
 * Runs checkForUpdate with the beta policy enforced while StubServers serves, changes or withdraws
 * a policy document, then checks whether the build is offered an update or blocked. reset before
 * each test removes any policy. A disabled version's block is expected to last after the policy
 * goes away, until a fetched policy lifts it. An expired version is still blocked but also gets
 * the newer manifest and history.
 */
package com.soltevik.echotime.data.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.BuildConfig
import com.soltevik.echotime.domain.rules.AppBetaPolicyRules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** checkForUpdate's beta policy when the policy cannot be had: the app's own rule for that case. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateBetaPolicyTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AppUpdateRepository(context)

    @Before
    fun startStandIns() {
        StubServers.start()
        StubServers.reset()
    }

    /**
     * Checks against the running build's version code, while the policies below name versionCode
     * 108.
     */
    private fun check() = runBlocking { repository.checkForUpdate(BuildConfig.VERSION_CODE, betaAccessEnforced = true) }

    @Test
    fun withoutAnyPolicyTheVersionStaysActive() {
        // With no policy served, the build is not blocked.
        assertTrue(check() is AppUpdateCheckResult.Available)
    }

    @Test
    fun aDisabledVersionStaysBlockedWhileThePolicyIsUnreachable() {
        StubServers.setBetaPolicy("""{"disabledVersionCodes": [{"versionCode": 108, "message": "已停用"}]}""")
        // Blocked carries the policy's message, and its other arguments are false, no manifest and
        // an empty history.
        assertEquals(AppUpdateCheckResult.Blocked("已停用", false, null, emptyList()), check())
        // The policy is gone (404): the stored block still applies, and no update is fetched.
        StubServers.setBetaPolicy(null)
        // With the policy withdrawn, the same Blocked result comes back.
        assertEquals(AppUpdateCheckResult.Blocked("已停用", false, null, emptyList()), check())
        // A fetched policy that no longer disables the version lifts it.
        StubServers.setBetaPolicy("""{"versions": [{"versionCode": 108, "status": "active"}]}""")
        // A policy that lists 108 as active lifts the block.
        assertTrue(check() is AppUpdateCheckResult.Available)
    }

    @Test
    fun anExpiredVersionWithUpdateAllowedIsOfferedTheNewVersion() {
        StubServers.setBetaPolicy("""{"serverTimeMillis": 2000, "versions": [{"versionCode": 108, "expiresAtMillis": 1000}]}""")
        // The server time of 2000 is past expiresAtMillis 1000, so the version counts as expired.
        val blocked = check() as AppUpdateCheckResult.Blocked
        assertEquals(AppBetaPolicyRules.expiredMessage(), blocked.message)
        // Updating stays allowed, so the manifest for 109 and a history of just 109 come with the
        // block.
        assertEquals(109, blocked.manifest?.versionCode)
        assertEquals(listOf(109), blocked.history.map { it.versionCode })
    }
}
