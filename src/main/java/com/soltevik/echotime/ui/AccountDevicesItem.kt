/*
 * Draws one row of the account-device list for a lazy indexed list. It decides from the change
 * mask whether the row must be redrawn. If so, it reads items[index] and builds the device name,
 * an info line and a revoked flag, where the flag is true whenever revokedAt is set. It passes
 * these to AccountDeviceRow together with a revoke callback stored in the composer, so invoking
 * that callback writes the device id into the shared revokeDeviceId state.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.soltevik.echotime.data.account.AccountDevice

internal class AccountDevicesItem(
    private val items: List<AccountDevice>,
    private val revokeDeviceId: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Mark which parameters changed since the last composition.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(lazyItemScope)) 4 else 2) or changed
        } else {
            changed
        }
        // The index slot is checked only when the caller's mask leaves bits 0x30 empty: 32 marks a
        // new index and 16 the same one, as 4 and 2 do for the scope above.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // A masked value of 146 needs bits 2, 16 and 128 set and bit 1 clear. A new index sets 32
        // instead of 16, so the value cannot equal 146 and the row is drawn again. Bit 1 forces
        // drawing.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // Throws if index is outside items.
            val item = items[index]
            composer.startReplaceGroup(-1830493392)
            sourceInformation(composer, "CN(device)*5105@215000L30,5101@214717L335:EchoTimeApp.kt#m1hvpz")
            val deviceName = item.deviceName
            val info = item.platform + "\uff0c" + item.appVersion + "\uff0c" + accountDeviceSeenText(item.lastSeenAt)
            val revoked = item.revokedAt != null
            sourceInformationMarkerStart(composer, 1049339234, "CC(remember):EchoTimeApp.kt#9igjgp")
            val itemChanged = composer.changed(item)
            var rememberedValue = composer.rememberedValue()
            // A new action is built only when the item differs or nothing is stored yet, so
            // redraws with the same device reuse one callback instance.
            if (itemChanged || rememberedValue === Composer.Empty) {
                rememberedValue = AccountDeviceRevokeAction(item, revokeDeviceId)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onRevoke = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            AccountDeviceRow(deviceName, info, revoked, onRevoke, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing changed, so the row drawn earlier is kept.
        composer.skipToGroupEnd()
    }
}
