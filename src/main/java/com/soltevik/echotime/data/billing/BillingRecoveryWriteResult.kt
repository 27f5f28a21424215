/*
 * Outcomes of saving a recovery record: stored, refused as cleared, or commit failed.
 */
package com.soltevik.echotime.data.billing

internal enum class BillingRecoveryWriteResult {
    Persisted,
    RejectedCleared,
    Failed,
}
