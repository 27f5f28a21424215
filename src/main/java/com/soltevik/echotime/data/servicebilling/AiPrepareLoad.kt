/*
 * Wraps the session store's load as a callable that returns the saved session, or null.
 */
package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.account.AccountSession
import com.soltevik.echotime.data.account.AccountSessionStore

internal class AiPrepareLoad(
    private val store: AccountSessionStore,
) : () -> AccountSession? by store::load
