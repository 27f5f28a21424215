/*
 * Decides a beta login gate from flags: while enforced, the checking text shows until the session
 * and policy checks both finish, and then login is forced unless the version is blocked or the
 * user is already logged in.
 */
package com.soltevik.echotime.domain.rules

object BetaAccessGateRules {
    const val LOGIN_TITLE = "内测登录"

    const val LOGIN_REASON = "内测期间为保证内测安全，需要登录后使用。"

    const val CHECKING_TEXT = "正在检查内测状态"

    fun shouldForceLogin(
        enforced: Boolean,
        accountSessionLoaded: Boolean,
        betaPolicyChecked: Boolean,
        versionBlocked: Boolean,
        loggedIn: Boolean,
    ): Boolean {
        return enforced &&
            accountSessionLoaded &&
            betaPolicyChecked &&
            !versionBlocked &&
            !loggedIn
    }

    /**
     * Its conditions exclude those of shouldForceLogin, so the two never return true for the same
     * inputs.
     */
    fun shouldShowChecking(
        enforced: Boolean,
        accountSessionLoaded: Boolean,
        betaPolicyChecked: Boolean,
    ): Boolean {
        return enforced &&
            (!accountSessionLoaded || !betaPolicyChecked)
    }

    /**
     * 只要保存时间不是负数，本地登录态即视为可用；nowMillis 不参与判断。
     */
    fun isLocalRefreshSessionUsable(
        savedAtMillis: Long,
        nowMillis: Long,
    ): Boolean {
        return savedAtMillis >= 0L
    }
}
