/*
 * Exposes the session store's clear as a no-argument callable.
 */
package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.account.AccountSessionStore

internal class AuthenticatedRequestClear(
    private val store: AccountSessionStore,
) : () -> Unit by store::clear
