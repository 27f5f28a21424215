package com.soltevik.echotime.ui

import kotlinx.coroutines.Job

internal suspend fun PhotoBatchController.interruptBackgroundTask(
    interrupted: Job?,
    requestId: String,
    reason: String,
) {
    // Wait for the interrupted job first, so its last write is visible before checking.
    interrupted?.join()
    val active = mutable.value.record ?: return
    // Only pause the record that still belongs to the interrupted processor and request.
    if (job !== interrupted || active.optString("requestId") != requestId) {
        return
    }
    // Any failure, including checkCurrent, is swallowed, leaving the record without pauseReason.
    runCatching {
        checkCurrent(active.getString("userId"), active.getString("deviceId"))
        val updated = active.copyBatchRecord().put("pauseReason", reason)
        persist(updated)
    }
}
