/*
 * Trims and lower-cases a task status, turning null into an empty string so status comparisons
 * never see null.
 */
package com.soltevik.echotime.domain.rules

import java.util.Locale

internal fun normalizedTaskStatus(status: String?): String =
    status?.trim()?.lowercase(Locale.US).orEmpty()
