/*
 * Runs an AI operation after any earlier job finishes, skipping it if the billing account changed,
 * then clears the tracked job slot.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.BillingAccountOperationScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal suspend fun EchoTimeViewModel.launchAiCancellation(
    previousJob: Job?,
    scope: BillingAccountOperationScope,
    operation: suspend (BillingAccountOperationScope) -> Unit,
    cancellationJob: Ref.ObjectRef<Job>
) {
    try {
        previousJob?.join()
        // The check happens after the join because the current account may switch while waiting.
        if (isCurrentBillingAccount(scope))
            operation(scope)
    } finally {
        // This block runs even when the join or the operation fails or is cancelled.
        val job = cancellationJob.element
            ?: throw UninitializedPropertyAccessException("lateinit property cancellationJob has not been initialized")
        // Release the tracked job only if no newer operation has replaced it
        if (aiOperationJob === job) aiOperationJob = null
    }
}
