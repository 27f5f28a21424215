/*
 * Logs in, then overwrites the stored session with an access token the server does not know, and
 * calls loadProfile to check that the repository refreshed the session and retried the request.
 * The overwrite goes through a separate AccountSessionStore on the same context, and the test
 * relies on the repository reading that stored session.
 */
package com.soltevik.echotime.data.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.domain.rules.AccountServerRules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** A 401 on a token that has not expired: the repository refreshes it and retries once. */
@RunWith(RobolectricTestRunner::class)
class AccountTokenRefreshStandInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() {
        StubServers.start()
        // reset clears server state from earlier tests before this login.
        StubServers.reset()
    }

    @Test
    fun anUnexpiredTokenTheServerRefusesIsRefreshedAndTheRequestRetried() = runBlocking {
        val repository = AccountRepository(context, AccountApiClient(AccountServerRules.SERVER_BASE_URL))
        val phone = "13800138001"
        repository.requestSms(phone)
        val session = repository.loginWithSms(phone, StubServers.smsCode(phone)!!, "Robolectric", "1.0.108")
        // The server no longer knows this access token, though it is hours from expiring.
        AccountSessionStore(context).save(session.copy(accessToken = "at-refused"))

        // The first attempt with at-refused is refused, so the profile comes back only if the
        // repository refreshes and retries.
        assertEquals(session.userId, repository.loadProfile().userId)

        val stored = repository.loadLocalSession()!!
        // The refresh replaced both tokens, and the new session was stored.
        assertNotEquals("at-refused", stored.accessToken)
        assertNotEquals(session.refreshToken, stored.refreshToken)
    }
}
