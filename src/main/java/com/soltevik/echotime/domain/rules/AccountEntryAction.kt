/*
 * Enumerates the account operations that the account entry rules can list.
 */
package com.soltevik.echotime.domain.rules

enum class AccountEntryAction {
    Login,
    EditNickname,
    ChangePhone,
    DeviceManagement,
    LogoutCurrentDevice,
    LogoutAllDevices,
    DeleteAccount
}
