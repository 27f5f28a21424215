/*
 * Resumes a paused batch: a funding-paused record gets its funding refreshed, any extra points
 * added and the pause flag cleared, and then the batch is unpaused and run in the background.
 * Failures other than cancellation are reported, and the finally block resets busy and running.
 */
package com.soltevik.echotime.ui

import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun PhotoBatchController.resumeTask(
    initialRecord: JSONObject,
    additionalPoints: Int,
) {
    var record = initialRecord
    try {
        if (record.optBoolean("fundingPaused")) {
            refreshFunding()
            // Uses the record as it stands after the refresh; when none is held it returns, and
            // the finally cleanup still runs.
            record = mutable.value.record?.let { batch -> batch.copyBatchRecord() } ?: return
            if (additionalPoints > 0) {
                val prepared = continuationBudget
                // Extra points must equal the prepared continuation amount and be fully fundable,
                // or check throws and the failure is reported below.
                check(
                    additionalPoints == continuationPoints &&
                        prepared?.canFundAll == true
                ) {
                    "次数或时光点已更新，请重新选择。"
                }
                record.put("maxPoints", record.getInt("maxPoints") + additionalPoints)
                persist(record)
                authorizeQueue(record)
            } else if ((mutable.value.options?.optInt("remainingQuota") ?: 0) <= 0) {
                check(continuationBudget?.canFundAll == true && continuationPoints == 0) {
                    "剩余次数不足，请选择使用时光点或稍后继续。"
                }
            }
            record.remove("fundingPaused")
            persist(record)
        }
        setPaused(false)
        beginBackground()
        runWithWaiting(record)
    } catch (error: Exception) {
        // Cancellation is rethrown so that coroutine cancellation keeps propagating.
        if (error is CancellationException) throw error
        reportFailure(error, "批量处理已暂停。")
    } finally {
        mutable.value = mutable.value.copy(busy = false, running = false)
        notifyCompletion()
        notesChanged()
        endBackground()
    }
}
