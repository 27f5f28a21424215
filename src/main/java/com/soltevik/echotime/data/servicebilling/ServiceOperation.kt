/*
 * Immutable record of one service operation: it ties a capability code and quote to quoted and
 * settled points, held bonus, paid and quota amounts, a status string, and creation, update and
 * run timestamps.
 */
package com.soltevik.echotime.data.servicebilling

/**
 * As a data class, equals and copy cover every field, so two records differ when any single
 * timestamp differs.
 */
data class ServiceOperation(
    val operationId: String,
    val clientRequestId: String,
    val capabilityCode: String,
    val quoteId: String,
    val resourceType: String?,
    val resourceId: String?,
    val billingMode: String,
    val quotedPoints: Int,
    val settledPoints: Int,
    val quotaUnits: Int,
    val status: String,
    val heldBonusPoints: Int,
    val heldPaidPoints: Int,
    val heldQuotaUnits: Int,
    val reservationExpiresAt: Long,
    val failureCode: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val startedAt: Long?,
    val finishedAt: Long?,
)
