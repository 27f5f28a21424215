/*
 * Holds the session a refresh should use and whether to request one.
 */
package com.soltevik.echotime.data.account

data class AccountSessionRefreshPlan(
    val session: AccountSession,
    val shouldRequestRefresh: Boolean
)
