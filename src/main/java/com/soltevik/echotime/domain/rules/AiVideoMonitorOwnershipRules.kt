/*
 * Compares a video monitor's captured scope with live values to decide whether that monitor still
 * owns its operation. isSameOperation checks account, video key, request id, operation id and task
 * id, and isCurrent adds the monitor token.
 */
package com.soltevik.echotime.domain.rules

object AiVideoMonitorOwnershipRules {
    /**
     * All scope fields are non-null, so any null current value gives false.
     */
    fun isSameOperation(
        expected: AiVideoMonitorScope,
        currentAccount: BillingAccountOperationScope?,
        currentVideoKey: String?,
        currentOperationClientRequestId: String?,
        currentOperationId: String?,
        currentTaskId: String?
    ): Boolean =
        expected.account == currentAccount &&
            expected.videoKey == currentVideoKey &&
            expected.operationClientRequestId == currentOperationClientRequestId &&
            expected.operationId == currentOperationId &&
            expected.taskId == currentTaskId

    /**
     * A null token fails even when the operation matches, so only the monitor with the live token
     * is current.
     */
    fun isCurrent(
        expected: AiVideoMonitorScope,
        currentAccount: BillingAccountOperationScope?,
        currentVideoKey: String?,
        currentOperationClientRequestId: String?,
        currentOperationId: String?,
        currentTaskId: String?,
        currentMonitorToken: Long?
    ): Boolean =
        isSameOperation(
            expected,
            currentAccount,
            currentVideoKey,
            currentOperationClientRequestId,
            currentOperationId,
            currentTaskId
        ) && currentMonitorToken != null && expected.monitorToken == currentMonitorToken
}
