/*
 * Builds one device row from the list entry at index, formatting its detail text from platform,
 * app version and a last-seen label, and comparing its id with the state's accountDeviceId.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.soltevik.echotime.data.account.AccountDevice
import com.soltevik.echotime.domain.rules.AccountEntryRules

@Composable
/** 渲染单个设备列表项，并标记是否为当前设备。 */
fun LazyItemScope.AccountDeviceItem(
    index: Int,
    items: List<AccountDevice>,
    state: EchoTimeUiState,
    revokeDeviceId: MutableState<String?>
) {
    val device = items[index]
    // The revoke callback is remembered with the device as key, so it is rebuilt only when that
    // device changes; tapping it writes the device id into revokeDeviceId.
    AccountDeviceRow(
        title = device.deviceName,
        detail = AccountEntryRules.deviceDetailText(
            platform = device.platform,
            appVersion = device.appVersion,
            lastSeen = accountDeviceSeenText(device.lastSeenAt)
        ),
        current = device.id == state.accountDeviceId,
        onRevoke = remember(device) { RevokeDeviceAction(device, revokeDeviceId) }
    )
}
