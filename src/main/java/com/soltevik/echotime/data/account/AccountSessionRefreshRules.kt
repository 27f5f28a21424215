package com.soltevik.echotime.data.account

/**
 * Pure, thread-agnostic refresh policy. The caller is responsible for serializing
 * persistent reads/writes and refresh requests around these decisions.
 */
internal object AccountSessionRefreshRules {
    /**
     * Example: with now = 1_000_000, any expiresAt up to and including 1_060_000 triggers a
     * refresh.
     */
    fun shouldRefresh(session: AccountSession, nowMillis: Long): Boolean =
        session.expiresAt <= nowMillis + ACCESS_TOKEN_REFRESH_SKEW_MILLIS

    @Throws(AccountApiException::class)
    fun plan(
        requested: AccountSession,
        latest: AccountSession,
        nowMillis: Long,
    ): AccountSessionRefreshPlan {
        // A caller identity must not change across refresh attempts; reject the
        // mismatch instead of replacing it with another local account.
        if (!isSameAccountAndDevice(requested, latest)) throw accountSessionChanged()
        // When equal, the requested instance is kept. Otherwise the stored session wins, for
        // example after another caller rotated the token.
        val current = if (latest == requested) requested else latest
        // A stored session still equal to the requested one is refreshed even before it is due:
        // callers ask only when it is due or after the server rejected its token (a 401).
        return AccountSessionRefreshPlan(
            session = current,
            shouldRequestRefresh = latest == requested || shouldRefresh(current, nowMillis),
        )
    }

    fun isSameAccountAndDevice(
        expected: AccountSession,
        current: AccountSession,
    ): Boolean = expected.userId == current.userId && expected.deviceId == current.deviceId

    /**
     * A rotated refresh token makes this false even for the same account and device.
     */
    fun isSameRefreshSource(
        expected: AccountSession,
        current: AccountSession,
    ): Boolean =
        isSameAccountAndDevice(expected, current) &&
            expected.refreshToken == current.refreshToken

    /**
     * A null expectation leaves that field unconstrained.
     */
    fun matchesExpectedIdentity(
        session: AccountSession,
        expectedUserId: String?,
        expectedDeviceId: String?,
    ): Boolean = (expectedUserId == null || session.userId == expectedUserId) &&
        (expectedDeviceId == null || session.deviceId == expectedDeviceId)
}
