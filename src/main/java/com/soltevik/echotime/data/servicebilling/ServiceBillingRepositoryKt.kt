/*
 * Holds shared recovery helpers: a lookup that prefers the operation id over the client request
 * id, a scan that reports API errors per record, a merge that folds a found operation into its
 * record, and error builders.
 */
@file:JvmName("ServiceBillingRepositoryKt")

package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.account.AccountApiException

/**
 * Codes named as definite not-created outcomes; set lookup is an exact, case-sensitive match.
 */
internal val DefiniteOperationNotCreatedCodes = setOf(
    "service_billing_not_enabled",
    "service_capability_unavailable",
    "service_confirmation_required",
    "billing_insufficient_points",
    "service_quote_expired",
    "service_quote_already_used",
    "service_quote_mismatch",
)

/**
 * A null operation id, or a null result from getByOperationId, falls through to the client request
 * id lookup, so a miss can cost two calls.
 */
fun recoverOperationLookupOnly(
    recovery: ServiceOperationRecovery,
    getByOperationId: (String) -> ServiceOperation?,
    lookupByClientRequestId: (String) -> ServiceOperation?,
): ServiceOperation? = recovery.operationId?.let(getByOperationId)
    ?: lookupByClientRequestId(recovery.clientRequestId)

fun scanRecoveriesLookupOnly(
    recoveries: List<ServiceOperationRecovery>,
    recover: (ServiceOperationRecovery) -> ServiceOperation?,
    onRecovered: (ServiceOperationRecovery, ServiceOperation?) -> Unit,
    onFailure: (ServiceOperationRecovery, AccountApiException) -> Unit,
) = recoveries.forEach { recovery ->
    // Only API failures are reported per recovery; anything else propagates.
    try {
        // A null result still reaches onRecovered, and an AccountApiException thrown by
        // onRecovered itself also goes to onFailure.
        onRecovered(recovery, recover(recovery))
    } catch (error: AccountApiException) {
        onFailure(recovery, error)
    }
}

/**
 * Clears all not-found tracking and keeps the old taskId when resourceId is null, but always
 * copies reservationExpiresAt.
 */
fun ServiceOperationRecovery.mergeServiceRecoveryOperation(
    operation: ServiceOperation,
    updatedAt: Long,
): ServiceOperationRecovery =
    copy(
        operationId = operation.operationId,
        taskId = operation.resourceId ?: taskId,
        reservationExpiresAt = operation.reservationExpiresAt,
        lookupNotFoundCount = 0,
        firstLookupNotFoundAt = null,
        lastLookupNotFoundAt = null,
        updatedAt = updatedAt,
    )

internal fun invalidServiceResponse() = AccountApiException(
    userMessage = "服务端返回数据异常，请稍后重试。",
    errorCode = "invalid_response",
)

internal fun missingServiceRecovery() = AccountApiException(
    userMessage = "AI 操作恢复信息不完整，请取消本次预留后重试。",
    errorCode = "ai_recovery_missing",
)

internal fun pendingMediaOperation() = AccountApiException(
    userMessage = "当前媒体已有一笔 AI 操作状态待确认。请先核对或取消原操作；确认释放前不会创建新预留。",
    statusCode = 409,
    errorCode = "ai_media_operation_pending",
)
