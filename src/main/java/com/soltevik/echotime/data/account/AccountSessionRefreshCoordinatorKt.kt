/*
 * Holds the early-refresh margin and the error raised when the stored session's user or device
 * changed.
 */
@file:JvmName("AccountSessionRefreshCoordinatorKt")

package com.soltevik.echotime.data.account

/**
 * One minute: shouldRefresh treats a session expiring within this margin as already due.
 */
internal const val ACCESS_TOKEN_REFRESH_SKEW_MILLIS = 60_000L

/**
 * Thrown by AccountSessionRefreshRules.plan when the stored session's user or device differs from
 * the requested one.
 */
internal fun accountSessionChanged(): AccountApiException =
    AccountApiException(
        userMessage = "登录状态已变化，请重试。",
        errorCode = "account_session_changed",
    )
