package com.soltevik.echotime.data.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.domain.rules.AccountServerRules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** The app's AccountRepository against the account stand-in (stubs/StubAccounts.kt). */
@RunWith(RobolectricTestRunner::class)
class AccountRepositoryStandInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() = StubServers.start()

    @Test
    fun logsInWithTheCodeTheStandInPrinted() = runBlocking {
        val repository = AccountRepository(context, AccountApiClient(baseUrl = AccountServerRules.SERVER_BASE_URL))
        val phone = "13800138000"

        repository.requestSms(phone)
        val session = repository.loginWithSms(phone, StubServers.smsCode(phone)!!, "Robolectric", "1.0.108")

        assertEquals(session, repository.loadLocalSession())
        assertEquals(session.userId, repository.loadProfile().userId)
        assertEquals(listOf(session.deviceId), repository.loadDevices().filter { it.revokedAt == null }.map { it.id })
    }
}
