/*
 * Exposes the session store's save as a function that takes a session and returns nothing.
 */
package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.account.AccountSession
import com.soltevik.echotime.data.account.AccountSessionStore

internal class AuthenticatedRequestSave(
    private val store: AccountSessionStore,
) : (AccountSession) -> Unit by store::save
