/*
 * Holds per-request state for a service operation: identifiers, optional operation and task ids,
 * expiry times, and counters for not-found lookups.
 */
package com.soltevik.echotime.data.servicebilling

/**
 * Fields from abandoned onward default to false, null or zero, so callers may omit them; a new
 * lookup record starts with a zero count and no timestamps.
 */
data class ServiceOperationRecovery(
    val userId: String,
    val clientRequestId: String,
    val quoteId: String,
    val capabilityCode: String,
    val operationId: String?,
    val taskId: String?,
    val aiPrepareInput: AiPrepareRecoveryInput?,
    val uploadPlanExpiresAt: Long?,
    val reservationExpiresAt: Long?,
    val updatedAt: Long,
    val abandoned: Boolean = false,
    val localMediaKey: String? = null,
    val quoteExpiresAt: Long? = null,
    val lookupNotFoundCount: Int = 0,
    val firstLookupNotFoundAt: Long? = null,
    val lastLookupNotFoundAt: Long? = null,
    val serverDiscovered: Boolean = false
)
