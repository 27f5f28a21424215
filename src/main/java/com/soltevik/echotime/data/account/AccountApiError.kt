package com.soltevik.echotime.data.account

/**
 * Error read from a failed response: an optional machine code plus a display message.
 */
data class AccountApiError(
    val code: String?,
    val message: String
)
