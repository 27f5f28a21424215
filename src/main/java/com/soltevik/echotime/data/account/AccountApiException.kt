package com.soltevik.echotime.data.account

/**
 * Failure from the account API; userMessage doubles as the exception message, with optional status
 * and code.
 */
class AccountApiException(
    val userMessage: String,
    val statusCode: Int? = null,
    val errorCode: String? = null,
    cause: Throwable? = null
) : Exception(userMessage, cause)
