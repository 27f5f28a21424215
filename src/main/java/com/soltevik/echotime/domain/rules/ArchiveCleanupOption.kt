/*
 * Pairs a stored name and display label with an optional maximum age in milliseconds.
 */
package com.soltevik.echotime.domain.rules

data class ArchiveCleanupOption(
    val storedName: String,
    val label: String,
    val maxAgeMillis: Long?,
)
