/*
 * Runs every account operation on the IO dispatcher, pairing a remote API client with a locally
 * stored session. Login saves the session the server returns, and the logout, logout-all, delete
 * and clear paths remove it. Calls that need a token go through authenticatedRequest, which loads
 * the stored session, refreshes it first if the refresh rules ask for that, and retries once after
 * a refresh on a refreshable error. Refreshes and local clears are routed through
 * AccountSessionRefreshCoordinator, which receives the store's load, save and clear functions.
 */
package com.soltevik.echotime.data.account

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AccountRepository(
    context: Context,
    private val api: AccountApiClient = AccountApiClient(),
    private val sessionStore: AccountSessionStore = AccountSessionStore(context),
) {
    suspend fun loadLocalSession(): AccountSession? = withContext(Dispatchers.IO) {
        sessionStore.load()
    }

    suspend fun requestSms(phone: String) {
        withContext(Dispatchers.IO) {
            api.requestSms(phone, sessionStore.deviceKey())
        }
    }

    suspend fun loginWithSms(
        phone: String,
        code: String,
        deviceName: String,
        appVersion: String,
    ): AccountSession = withContext(Dispatchers.IO) {
        // The session is saved only after the API call returns, so a failed login leaves the
        // stored session untouched.
        api.loginWithSms(
            phone = phone,
            code = code,
            deviceName = deviceName,
            appVersion = appVersion,
        ).also { session ->
            sessionStore.save(session)
        }
    }

    suspend fun loadProfile(): AccountProfile = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.me(session.accessToken)
        }
    }

    suspend fun updateNickname(nickname: String): AccountProfile = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.updateNickname(session.accessToken, nickname)
        }
    }

    suspend fun requestPhoneChangeSms(phone: String): Unit = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.requestPhoneChangeSms(session.accessToken, phone, sessionStore.deviceKey())
        }
    }

    suspend fun requestAccountDeleteSms(): Unit = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.requestAccountDeleteSms(session.accessToken, sessionStore.deviceKey())
        }
    }

    suspend fun changePhone(phone: String, code: String): AccountProfile = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.changePhone(
                accessToken = session.accessToken,
                phone = phone,
                code = code,
            )
        }
    }

    suspend fun loadDevices(): List<AccountDevice> = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.devices(session.accessToken)
        }
    }

    suspend fun revokeDevice(deviceId: String): List<AccountDevice> = withContext(Dispatchers.IO) {
        // The revoke result is discarded, and the device list comes from a second authenticated
        // request, which reloads the session and so sees any refresh made by the first call.
        authenticatedRequest { session ->
            api.revokeDevice(session.accessToken, deviceId)
        }
        authenticatedRequest { session ->
            api.devices(session.accessToken)
        }
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        val session = sessionStore.load()
        if (session != null) {
            // Server logout errors are swallowed so that the local session is cleared anyway. With
            // no stored session, no request is sent.
            runCatching {
                api.logout(session.refreshToken)
            }
        }
        clearLocalSession()
    }

    suspend fun logoutAll() = withContext(Dispatchers.IO) {
        // If this call throws, the clear below is skipped. The local session is then cleared only
        // when the error rules in authenticatedRequest call for it.
        authenticatedRequest { session ->
            api.logoutAll(session.accessToken)
        }
        clearLocalSession()
    }

    suspend fun deleteAccount(code: String) = withContext(Dispatchers.IO) {
        authenticatedRequest { session ->
            api.deleteAccount(
                accessToken = session.accessToken,
                code = code,
                confirmed = true,
            )
        }
        clearLocalSession()
    }

    suspend fun clearSession() = withContext(Dispatchers.IO) {
        clearLocalSession()
    }

    private fun authenticatedSession(): AccountSession {
        // A missing session becomes a 401 AccountApiException. It is thrown before the try in
        // authenticatedRequest, so it never triggers the refresh or clear handling.
        val session = sessionStore.load()
            ?: throw AccountApiException("请先登录。", statusCode = 401, errorCode = "unauthorized")
        // The refresh happens before the request, based on the current time, rather than waiting
        // for the server to reject an expired token.
        return if (AccountSessionRefreshRules.shouldRefresh(session, System.currentTimeMillis())) {
            refreshAuthenticatedSession(session)
        } else {
            session
        }
    }

    // Runs the action once; on a refreshable auth error, refreshes the session and retries once.
    private fun <T> authenticatedRequest(action: (AccountSession) -> T): T {
        val session = authenticatedSession()
        return try {
            action(session)
        } catch (error: AccountApiException) {
            // Only one retry is made. If refreshAuthenticatedSession itself throws, that error
            // propagates without the shouldClearLocalSession check here.
            if (AccountApiErrorRules.shouldAttemptTokenRefresh(error)) {
                val refreshed = refreshAuthenticatedSession(session)
                try {
                    action(refreshed)
                } catch (refreshError: AccountApiException) {
                    if (AccountApiErrorRules.shouldClearLocalSession(refreshError)) {
                        clearLocalSession()
                    }
                    throw refreshError
                }
            } else {
                if (AccountApiErrorRules.shouldClearLocalSession(error)) {
                    clearLocalSession()
                }
                throw error
            }
        }
    }

    private fun clearLocalSession() {
        // Clearing goes through the coordinator instead of calling the store directly, so clears
        // are handled alongside any refresh it is running.
        AccountSessionRefreshCoordinator.clear(sessionStore::clear)
    }

    /**
     * The coordinator gets the failing session plus callbacks to reload, refresh, save and clear.
     * It uses the same not-logged-in message as authenticatedSession when no session is left.
     */
    private fun refreshAuthenticatedSession(session: AccountSession): AccountSession =
        AccountSessionRefreshCoordinator.refresh(
            requestedSession = session,
            missingSessionMessage = "请先登录。",
            loadCurrentSession = sessionStore::load,
            refreshSession = api::refresh,
            saveSession = sessionStore::save,
            clearSession = sessionStore::clear,
        )
}
