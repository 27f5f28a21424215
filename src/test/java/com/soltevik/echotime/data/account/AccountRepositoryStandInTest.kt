/*
 * Logs in through AccountRepository against the servers that StubServers starts, then checks the
 * stored session, the profile and the device list. A second test swaps the server's request
 * handler so that the login path answers with an empty JSON object. The handler sits in an
 * AtomicReference published as a system property, so replacing it changes every later response
 * until the original is put back.
 */
package com.soltevik.echotime.data.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.domain.rules.AccountServerRules
import kotlinx.coroutines.runBlocking
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNull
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
        // smsCode reads the code that the server recorded for this phone during requestSms, so
        // requestSms has to run first.
        val session = repository.loginWithSms(phone, StubServers.smsCode(phone)!!, "Robolectric", "1.0.108")

        assertEquals(session, repository.loadLocalSession())
        assertEquals(session.userId, repository.loadProfile().userId)
        // After one login, the only device whose revokedAt is null is the one the session names.
        assertEquals(listOf(session.deviceId), repository.loadDevices().filter { it.revokedAt == null }.map { it.id })
    }

    @Test
    fun aLoginAnswerWithoutItsFieldsIsAnAccountFailure() = runBlocking {
        val repository = AccountRepository(context, AccountApiClient(baseUrl = AccountServerRules.SERVER_BASE_URL))
        @Suppress("UNCHECKED_CAST")
        val target = System.getProperties()["stubs.StubServers.handler"] as AtomicReference<HttpHandler>
        val standIn = target.get()
        target.set(HttpHandler { exchange ->
            if (exchange.requestURI.path != "/api/v1/auth/sms/login") return@HttpHandler standIn.handle(exchange)
            // Content length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        })
        try {
            val error = assertThrows(AccountApiException::class.java) {
                // assertThrows takes a plain lambda, so the suspend call runs inside its own
                // runBlocking.
                runBlocking { repository.loginWithSms("13800138000", "123456", "Robolectric", "1.0.108") }
            }
            assertEquals("连接服务器失败。", error.userMessage)
            // The failed login leaves no session stored locally.
            assertNull(repository.loadLocalSession())
        } finally {
            // Restored in finally, so a failing assertion does not leave the empty login answer in
            // place for later tests.
            target.set(standIn)
        }
    }
}
