/*
 * Serializes token refresh and local session clearing for account requests through one shared
 * lock. authenticatedRequest loads and checks the stored session, refreshes it early when the
 * rules ask, runs the request outside the lock, and on a refreshable API error refreshes once more
 * and retries once. refresh, clear and clearIfCurrent all hold the same lock, so one caller's
 * read, refresh call and save cannot interleave with another caller's clear. Storage and network
 * come in as lambdas, so the object keeps no session state of its own.
 */
package com.soltevik.echotime.data.account

object AccountSessionRefreshCoordinator {
    private val lock = Any()

    /**
     * Runs the caller's clear under the refresh lock, so it cannot land between a refresh's read
     * and save.
     */
    fun clear(clear: () -> Unit) {
        synchronized(lock) {
            clear()
        }
    }

    /**
     * Loads the session (refreshing it when due), runs action, and on a refreshable auth error
     * refreshes once and retries once. A session that no longer matches the expected ids fails
     * with accountSessionChanged() before any request.
     */
    fun <T> authenticatedRequest(
        missingSessionMessage: String,
        loadCurrentSession: () -> AccountSession?,
        refreshSession: (AccountSession) -> AccountSession,
        saveSession: (AccountSession) -> Unit,
        clearSession: () -> Unit,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null,
        action: (AccountSession) -> T
    ): T {
        // Binds the shared arguments once, so both the early refresh and the retry refresh go
        // through the locked refresh.
        val refreshed = { session: AccountSession ->
            refresh(session, missingSessionMessage, loadCurrentSession, refreshSession, saveSession, clearSession)
        }
        var session = loadCurrentSession()
            ?: throw AccountApiException(missingSessionMessage, 401, "unauthorized")
        if (!AccountSessionRefreshRules.matchesExpectedIdentity(session, expectedUserId, expectedDeviceId)) {
            throw accountSessionChanged()
        }
        // A session that is due is refreshed before the first request rather than after it fails.
        if (AccountSessionRefreshRules.shouldRefresh(session, System.currentTimeMillis())) {
            session = refreshed(session)
        }
        return try {
            action(session)
        } catch (error: AccountApiException) {
            // A changed-session error is rethrown as is, with no refresh, retry or clearing.
            if (error.errorCode == "account_session_changed") throw error
            // An error the rules won't refresh for is rethrown, and it first clears the stored
            // session if it still matches this one and the rules call for that. Exceptions other
            // than AccountApiException pass straight out of both attempts.
            if (!AccountApiErrorRules.shouldAttemptTokenRefresh(error)) {
                if (AccountApiErrorRules.shouldClearLocalSession(error)) {
                    clearIfCurrent(session, loadCurrentSession, clearSession)
                }
                throw error
            }
            // Only one refresh and one retry happen.
            val retrySession = refreshed(session)
            // A failure of the retry is not retried again.
            try {
                action(retrySession)
            } catch (retryError: AccountApiException) {
                if (retryError.errorCode != "account_session_changed" &&
                    AccountApiErrorRules.shouldClearLocalSession(retryError)
                ) {
                    clearIfCurrent(retrySession, loadCurrentSession, clearSession)
                }
                throw retryError
            }
        }
    }

    /**
     * Returns session while the stored one still has its account and device; otherwise throws
     * accountSessionChanged().
     */
    fun requireCurrentIdentity(
        session: AccountSession,
        loadCurrentSession: () -> AccountSession?
    ): AccountSession {
        // A missing stored session counts as a changed identity too; the session passed in is
        // returned, not the stored one.
        val current = loadCurrentSession()
        if (current == null || !AccountSessionRefreshRules.isSameAccountAndDevice(session, current)) {
            throw accountSessionChanged()
        }
        return session
    }

    // A session another caller has already rotated or replaced is left in place.
    private fun clearIfCurrent(
        session: AccountSession,
        loadCurrentSession: () -> AccountSession?,
        clearSession: () -> Unit
    ) {
        synchronized(lock) {
            // Nothing stored means nothing to clear.
            val current = loadCurrentSession() ?: return
            if (AccountSessionRefreshRules.isSameRefreshSource(session, current)) clearSession()
        }
    }

    /**
     * Reads the latest stored session, plans and performs the refresh, and saves it, all under one
     * lock. A caller holding an older copy therefore gets whatever the plan picks from the latest
     * session, with no refresh call when the plan does not ask for one.
     */
    fun refresh(
        requestedSession: AccountSession,
        missingSessionMessage: String,
        loadCurrentSession: () -> AccountSession?,
        refreshSession: (AccountSession) -> AccountSession,
        saveSession: (AccountSession) -> Unit,
        clearSession: () -> Unit,
        nowMillis: () -> Long = System::currentTimeMillis
    ): AccountSession {
        return synchronized(lock) {
            // If the session was cleared meanwhile, the refresh fails as a 401 unauthorized error.
            val latest = loadCurrentSession() ?: throw AccountApiException(missingSessionMessage, 401, "unauthorized")
            val refreshPlan = AccountSessionRefreshRules.plan(requestedSession, latest, nowMillis())
            if (!refreshPlan.shouldRequestRefresh) {
                return@synchronized refreshPlan.session
            }
            // Saving runs inside mapCatching, so a failing save is handled in getOrElse just like
            // a failed refresh.
            val refreshed = runCatching { refreshSession(refreshPlan.session) }
                .mapCatching { session ->
                    saveSession(session)
                    session
                }
                .getOrElse { cause ->
                    // Non-API failures are reported as a connection error without touching the local session.
                    if (cause !is AccountApiException) {
                        throw AccountApiException("连接服务器失败。", cause = cause)
                    }
                    // The lock is already held and latest was just read, so the session is cleared
                    // directly here.
                    if (AccountApiErrorRules.shouldClearLocalSession(cause)) {
                        clearSession()
                    }
                    throw cause
                }
            refreshed
        }
    }
}
