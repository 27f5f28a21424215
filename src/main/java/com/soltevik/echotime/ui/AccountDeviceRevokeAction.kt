package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

import com.soltevik.echotime.data.account.AccountDevice

/**
 * Only records the device id in revokeDeviceId and does not revoke anything itself.
 */
internal class AccountDeviceRevokeAction(
    private val device: AccountDevice,
    private val revokeDeviceId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Remember which device the user asked to revoke.
        revokeDeviceId.value = device.id
    }
}
