/*
 * Immutable input for quoting a capability, with optional mode, duration and size.
 */
package com.soltevik.echotime.data.servicebilling

data class ServiceQuoteRequest(
    val clientRequestId: String,
    val capabilityCode: String,
    val mode: String?,
    val durationMillis: Long?,
    val sizeBytes: Long?,
)
