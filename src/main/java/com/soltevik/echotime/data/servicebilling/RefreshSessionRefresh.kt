/*
 * Routes invoke to the account client's refresh, mapping a session to the session it returns.
 */
package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.account.AccountApiClient
import com.soltevik.echotime.data.account.AccountSession

internal class RefreshSessionRefresh(
    private val client: AccountApiClient,
) : (AccountSession) -> AccountSession by client::refresh
