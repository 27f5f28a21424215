/*
 * Decides which account actions each screen shows from login state alone, and formats device rows.
 */
package com.soltevik.echotime.domain.rules

object AccountEntryRules {
    fun mineAccountActions(isLoggedIn: Boolean): List<AccountEntryAction> =
        if (isLoggedIn) emptyList() else listOf(AccountEntryAction.Login)

    fun accountCenterActions(isLoggedIn: Boolean): List<AccountEntryAction> =
        if (isLoggedIn) {
            listOf(
                AccountEntryAction.EditNickname,
                AccountEntryAction.ChangePhone,
                AccountEntryAction.DeviceManagement,
                AccountEntryAction.LogoutCurrentDevice,
                AccountEntryAction.LogoutAllDevices,
                AccountEntryAction.DeleteAccount
            )
        } else {
            listOf(AccountEntryAction.Login)
        }

    /**
     * A device row's second line: platform, app version and when it was last seen, joined by
     * full-width commas.
     */
    fun deviceDetailText(platform: String, appVersion: String, lastSeen: String): String =
        platform + "\uff0c" + appVersion + "\uff0c" + lastSeen
}
