/*
 * Reads the stored session again for the final identity check in completeRecovery, and returns
 * null when none is saved.
 */
package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.account.AccountSession
import com.soltevik.echotime.data.account.AccountSessionStore

internal class RecoveryIdentityLoad(
    private val store: AccountSessionStore,
) : () -> AccountSession? by store::load
