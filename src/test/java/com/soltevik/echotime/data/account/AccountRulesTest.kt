package com.soltevik.echotime.data.account

import com.soltevik.echotime.domain.rules.AccountServerRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The account's input checks, SMS button, auth error and token refresh rules. */
class AccountRulesTest {
    private val session = AccountSession("u1", "d1", "at-1", "rt-1", expiresAt = 10_000_000L)

    @Test
    fun inputChecksTrimAndLimitTheNickname() {
        assertEquals("请输入手机号", AccountServerRules.phoneInputError("   "))
        assertEquals("请输入验证码", AccountServerRules.codeInputError(" \t"))
        assertNull(AccountServerRules.nicknameInputError("  " + "字".repeat(120) + "  "))
        assertEquals("昵称不能超过120个字符", AccountServerRules.nicknameInputError("字".repeat(121)))
        assertEquals("昵称不能包含控制字符", AccountServerRules.nicknameInputError("小\u0007明"))
    }

    @Test
    fun smsButtonWaitsOutTheCooldown() {
        assertEquals("发送中", AccountServerRules.smsRequestButtonText(true, 60, true))
        assertEquals("59秒后重新获取", AccountServerRules.smsRequestButtonText(false, 59, true))
        assertEquals("重新获取", AccountServerRules.smsRequestButtonText(false, 0, true))
        assertFalse(AccountServerRules.isSmsRequestButtonEnabled(false, 1))
        assertFalse(AccountServerRules.isSmsRequestButtonEnabled(true, 0))
        assertTrue(AccountServerRules.isSmsRequestButtonEnabled(false, 0))
    }

    @Test
    fun authErrorsDecideRefreshAndClearing() {
        fun error(status: Int, code: String?) = AccountApiException("x", status, code)
        // unauthorized, or a 401 with no known code: refresh and retry; clear if it stays.
        assertTrue(AccountApiErrorRules.shouldAttemptTokenRefresh(error(401, " Unauthorized ")))
        assertTrue(AccountApiErrorRules.shouldAttemptTokenRefresh(error(401, null)))
        assertTrue(AccountApiErrorRules.shouldClearLocalSession(error(401, "something_new")))
        // forbidden clears at once without a refresh.
        assertFalse(AccountApiErrorRules.shouldAttemptTokenRefresh(error(403, "forbidden")))
        assertTrue(AccountApiErrorRules.shouldClearLocalSession(error(403, "forbidden")))
        // A wrong code or a known refusal keeps the session.
        assertFalse(AccountApiErrorRules.shouldClearLocalSession(error(400, "verification_code_invalid")))
        assertFalse(AccountApiErrorRules.shouldClearLocalSession(error(403, "ai_access_denied")))
        assertFalse(AccountApiErrorRules.shouldAttemptTokenRefresh(error(409, "phone_already_bound")))
    }

    @Test
    fun refreshPlanRenewsARejectedTokenButTakesOneAlreadyRotated() {
        // Not due yet, but asked for after a 401: the same stored token must be renewed.
        val rejected = AccountSessionRefreshRules.plan(session, session.copy(), nowMillis = 0L)
        assertTrue(rejected.shouldRequestRefresh)
        assertSame(session, rejected.session)
        // Another caller rotated it meanwhile: its fresh token is used without a second refresh.
        val rotated = session.copy(accessToken = "at-2", refreshToken = "rt-2")
        val taken = AccountSessionRefreshRules.plan(session, rotated, nowMillis = 0L)
        assertFalse(taken.shouldRequestRefresh)
        assertSame(rotated, taken.session)
        // ... unless that one is itself due.
        assertTrue(AccountSessionRefreshRules.plan(session, rotated, nowMillis = 9_950_000L).shouldRequestRefresh)
        // Another account in the store is never refreshed in the caller's place.
        val changed = assertThrows(AccountApiException::class.java) {
            AccountSessionRefreshRules.plan(session, session.copy(userId = "u2"), nowMillis = 0L)
        }
        assertEquals("account_session_changed", changed.errorCode)
    }
}
