package com.soltevik.echotime.ui

import android.content.Context
import android.net.ConnectivityManager
import com.soltevik.echotime.data.account.AccountApiException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class PhotoBatchController(
    private val appContext: Context
) {
    private val mutable = MutableStateFlow(PhotoBatchScreenState())
    var paused = true
        private set

    /**
     * Runs the batch and keeps retrying while it is not paused: waits for the network,
     * for other AI tasks and for recognition results before giving up on an error.
     */
    private suspend fun runWithWaiting(initial: JSONObject, onlyKeys: Set<String>? = null) {
        var rateLimitKey: String? = null
        var confirmKey: String? = null
        var rateLimitWaits = 0
        var confirmRetries = 0
        var networkWaits = 0
        while (true) {
            if (paused || !canProcess) {
                message("")
                return
            }
            try {
                // Resume from the latest stored record rather than initial, so items finished
                // before an error are not run again.
                val record = mutable.value.record?.let { copyBatchRecord(it) } ?: initial
                run(record, onlyKeys)
                acknowledgeIfSuccessful()
                return
            } catch (e: AccountApiException) {
                val current = mutable.value.record
                // For continuous batches that are out of budget or points, mark funding as paused
                // and rethrow without retrying.
                if (e.errorCode in setOf("batch_budget_exceeded", "billing_insufficient_points") &&
                    current != null && current.optBoolean("continuous")
                ) {
                    persist(copyBatchRecord(current).put("fundingPaused", true))
                    refreshFunding()
                    throw e
                }
                if (appContext.getSystemService(ConnectivityManager::class.java).activeNetwork == null) {
                    // Never reset, so network waits total at most 12 × 5 s = 60 s per call; after
                    // that the error goes on to the checks below.
                    if (networkWaits++ < 12) {
                        message("\u7b49\u5f85\u7f51\u7edc")
                        delay(5000L)
                        continue
                    }
                }
                // Key of the first item that is still to be processed
                val key = mutable.value.record?.getJSONArray("items")?.objects()
                    ?.firstOrNull { setOf("pending", "waiting", "ready").contains(it.getString("state")) }
                    ?.getString("key")
                // Rate-limit waits are counted per first unfinished item, so each new item gets
                // another 12 waits.
                if (key != rateLimitKey) {
                    rateLimitWaits = 0
                    rateLimitKey = key
                }
                if (e.errorCode == "ai_rate_limited") {
                    // Another AI task is running: wait without limit; otherwise wait a limited number of times
                    if (e.userMessage.startsWith("\u5df2\u6709 AI \u4efb\u52a1") || rateLimitWaits++ < 12) {
                        message("\u7b49\u5f85\u5176\u4ed6\u4efb\u52a1\u5b8c\u6210")
                        delay(5000L)
                        continue
                    }
                }
                // Errors with no code count as retryable when there is no status or it is 5xx.
                val retryable = e.errorCode in setOf(
                    "ai_provider_unavailable",
                    "ai_timeout",
                    "ai_result_incomplete",
                    "ai_content_rejected"
                ) || (e.errorCode == null && (e.statusCode == null || e.statusCode >= 500))
                if (key != confirmKey) {
                    confirmKey = key
                    confirmRetries = 0
                }
                // At most 2 retries per item; with no unfinished item (key null) the error is
                // rethrown at once.
                if (retryable && key != null && confirmRetries++ < 2) {
                    message("\u6b63\u5728\u786e\u8ba4\u8bc6\u522b\u7ed3\u679c\u2026")
                    delay(1000L)
                    continue
                }
                throw e
            }
        }
    }
}
