/*
 * Validation error whose user-facing text is also the exception message.
 */
package com.soltevik.echotime.data.update

internal class AppUpdateValidationException(val userMessage: String) : Exception(userMessage)
