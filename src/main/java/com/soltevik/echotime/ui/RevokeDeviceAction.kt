/*
 * Tap handler that writes the captured device's id into the shared revokeDeviceId state.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.data.account.AccountDevice

internal class RevokeDeviceAction(
    private val device: AccountDevice,
    private val revokeDeviceId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        revokeDeviceId.value = device.id
    }
}
