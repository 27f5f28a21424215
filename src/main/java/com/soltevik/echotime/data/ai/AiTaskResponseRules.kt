/*
 * Checks that an AI task response matches the expected task, capability and operation, with a
 * stricter variant for cancellation.
 */
package com.soltevik.echotime.data.ai

internal object AiTaskResponseRules {
    /**
     * Status is trimmed and lowercased before lookup here, so " Running " is accepted.
     */
    private val ContractStatuses = setOf(
        "preparing",
        "prepared",
        "media_uploaded",
        "running",
        "succeeded",
        "failed",
        "canceled"
    )

    fun isCommercialTaskConsistent(
        response: AiTaskResponse,
        expectedTaskId: String,
        expectedCapability: String,
        expectedOperationId: String
    ): Boolean {
        // Capability is trimmed but compared case-sensitively, while task and operation ids must
        // match exactly.
        return response.taskId == expectedTaskId &&
            response.capability.trim() == expectedCapability &&
            response.operationId == expectedOperationId &&
            response.status.trim().lowercase().let { it in ContractStatuses }
    }

    fun isCanceledConsistent(
        response: AiTaskResponse,
        expectedTaskId: String,
        expectedCapability: String,
        expectedOperationId: String?
    ): Boolean {
        // A null expected operation id skips that check, but a null userStatus makes the result
        // false.
        return response.taskId == expectedTaskId &&
            response.capability.trim() == expectedCapability &&
            (expectedOperationId == null || response.operationId == expectedOperationId) &&
            response.status.trim().lowercase() == "canceled" &&
            response.userStatus?.trim()?.lowercase() == "canceled"
    }
}
