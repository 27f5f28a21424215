package com.soltevik.echotime.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part 7 of 14 of the PhotoBatchController class. This part holds the
// retry-queue processing that runs in a background job, including the per-item checks,
// the failed-batch retry path and the final state reset.
//
// Members used here, declared in other parts:
//   fun setPaused(value: Boolean)
//   suspend fun reportFailure(error: Exception, fallback: String)
//   suspend fun beginBackground()
//   fun endBackground()
//   fun notifyCompletion()
//   private suspend fun acknowledgeIfSuccessful()
//   private suspend fun runWithWaiting(initial: JSONObject, onlyKeys: Set<String>)
//   suspend fun save(record: JSONObject, item: JSONObject)
//   suspend fun request(record: JSONObject, method: String, path: String, body: JSONObject? = null): JSONObject
//   suspend fun persist(record: JSONObject)
//   suspend fun checkCurrent(userId: String, deviceId: String)
class PhotoBatchController(
    private val scope: CoroutineScope,
    private val notesChanged: () -> Unit,
) {
    private val mutable = MutableStateFlow(PhotoBatchScreenState())
    private var job: Job? = null
    private val retryQueue = LinkedHashSet<String>()

        fun processRetryQueue() {
            // A second call while a job is active only returns, but keys it added are still picked
            // up because the loop below re-checks the queue on each pass.
            if (job?.isActive == true || retryQueue.isEmpty()) return
            job = scope.launch {
                mutable.value = mutable.value.copy(retrying = true, error = "")
                try {
                    beginBackground()
                    while (retryQueue.isNotEmpty()) {
                        // The key is removed before any check, so a key that hits continue or
                        // fails is not retried again in this run.
                        val key = retryQueue.first()
                        retryQueue.remove(key)
                        // Without a record the loop stops and the keys still queued stay for a
                        // later call.
                        val record = mutable.value.record ?: break
                        val current = promotingResult(record, key) ?: break
                        val item = objects(current.getJSONArray("items")).firstOrNull {
                            it.getString("key") == key
                        } ?: continue
                        // This check runs before anything for this item is persisted or requested.
                        checkCurrent(current.getString("userId"), current.getString("deviceId"))
                        val state = item.optString("state")
                        if ((state == "ready" || state == "conflict") &&
                            item.optString("draft").isNotBlank()
                        ) {
                            persist(current)
                            save(current, item)
                        } else if (state == "failed") {
                            val position = objects(current.getJSONArray("items"))
                                .indexOfFirst { it.getString("key") == key }
                            val reference = remoteBatchReference(current, position) ?: continue
                            val latest = request(current, "GET", "/${reference.first}")
                            val nextJob = if (current.optBoolean("continuous")) {
                                val operation = objects(latest.getJSONArray("items")).first {
                                    // If no operation has this index, first() throws, and the
                                    // catch below reports it.
                                    it.getInt("index") == reference.second.toInt()
                                }
                                // A different media key at that index means the remote batch
                                // changed, so the whole run stops with this message.
                                if (operation.getString("mediaKey") != key) {
                                    error("批量任务已变化，请重新打开。")
                                }
                                item.put(
                                    "retryOperationId",
                                    operation.getJSONObject("operation").getString("operationId"),
                                ).put("state", "pending")
                                item.remove("error")
                                current.put("stopped", false).put("acknowledged", false)
                            } else {
                                prepareFailedBatchRetry(current, latest, setOf(key))
                            }
                            // The retry state is stored before the wait so the pending state
                            // survives an interruption.
                            persist(nextJob)
                            setPaused(false)
                            runWithWaiting(nextJob, setOf(key))
                        }
                    }
                    acknowledgeIfSuccessful()
                } catch (error: Exception) {
                    // Cancellation is rethrown so the coroutine still ends as cancelled rather
                    // than showing a failure.
                    if (error is CancellationException) throw error
                    reportFailure(error, "暂时无法重试，请稍后再试。")
                } finally {
                    // This runs after success, failure or cancellation, so retrying and paused are
                    // always cleared.
                    mutable.value = mutable.value.copy(retrying = false, paused = false)
                    notifyCompletion()
                    notesChanged()
                    endBackground()
                }
            }
        }

}
