package com.soltevik.echotime.data.account

object AccountSessionRefreshCoordinator {
    /**
     * Shared lock keeps clear from interleaving with a refresh's save.
     */
    private val lock = Any()

    fun clear(clear: () -> Unit) {
        synchronized(lock) {
            clear()
        }
    }

    fun refresh(
        requested: AccountSession,
        missingSessionMessage: String,
        loadLatest: () -> AccountSession?,
        requestRefresh: (AccountSession) -> AccountSession,
        save: (AccountSession) -> Unit,
        clear: () -> Unit,
        nowMillis: () -> Long = System::currentTimeMillis
    ): AccountSession {
        return synchronized(lock) {
            // Re-read under the lock, so a caller that waited behind another refresh gets the new
            // session without requesting again.
            val latest = loadLatest() ?: throw AccountApiException(missingSessionMessage, 401, "unauthorized")
            val refreshPlan = AccountSessionRefreshRules.plan(requested, latest, nowMillis())
            if (!refreshPlan.shouldRequestRefresh) {
                return@synchronized refreshPlan.session
            }
            val refreshed = runCatching { requestRefresh(refreshPlan.session) }
                .mapCatching { session ->
                    save(session)
                    session
                }
                .getOrElse { cause ->
                    // Non-API failures are reported as a connection error without touching the local session.
                    if (cause !is AccountApiException) {
                        throw AccountApiException("连接服务器失败。", cause = cause)
                    }
                    // Clear only for errors the rules select; rethrow either way.
                    if (AccountApiErrorRules.shouldClearLocalSession(cause)) {
                        clear()
                    }
                    throw cause
                }
            refreshed
        }
    }
}

object AccountSessionRefreshRules {
    fun shouldRefresh(session: AccountSession, nowMillis: Long): Boolean {
        // Skew of 60_000: expiring at now+30_000 refreshes now; now+90_000 does not.
        return session.expiresAt <= nowMillis + ACCESS_TOKEN_REFRESH_SKEW_MILLIS
    }

    fun plan(
        requested: AccountSession,
        latest: AccountSession,
        nowMillis: Long
    ): AccountSessionRefreshPlan {
        val effective = if (latest != requested) latest else requested
        return AccountSessionRefreshPlan(
            session = effective,
            shouldRequestRefresh = shouldRefresh(effective, nowMillis)
        )
    }
}

private const val ACCESS_TOKEN_REFRESH_SKEW_MILLIS = 60_000L
