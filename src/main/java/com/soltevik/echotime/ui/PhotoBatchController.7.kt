package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.repository.PhotoNoteRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhotoBatchController(
    private val scope: CoroutineScope,
    internal val ai: AiRepository,
    internal val notes: PhotoNoteRepository,
    internal val mutable: MutableStateFlow<PhotoBatchScreenState>
) {
    internal var job: Job? = null
    private val retryQueue = LinkedHashSet<String>()

    fun prepareNextBatch() {
        // Only one job runs at a time, so a call during an active one is ignored.
        if (job?.isActive == true) return
        val current = mutable.value.record ?: return
        // A new batch is only prepared once nothing in the current one is still open.
        if (objects(current.getJSONArray("items")).any { it.optString("state") in setOf("pending", "waiting", "ready") }) return
        job = scope.launch {
            mutable.value = mutable.value.copy(
                nextBatchVisible = true,
                nextBatchOpen = true,
                preparing = true,
                conflictMode = "skip",
                historyOptions = null,
                settingsOptions = null,
                message = ""
            )
            try {
                checkCurrent(current.getString("userId"), current.getString("deviceId"))
                val noteMap = notes.noteMap()
                val candidates = remainingUnnoted()
                    .map { item -> item.copy(noteText = noteMap[item.photoKey]?.noteText ?: "") }
                    .filter { it.noteText.isBlank() }
                    .take(50)
                mutable.value = mutable.value.copy(
                    nextScopeKeys = current.optJSONArray("scopeKeys")?.let { strings(it) } ?: emptyList(),
                    nextCandidates = candidates
                )
                val historyOptions = request(current, "GET", "/options")
                val settingsOptions = ai.settingsOptions(current.getString("userId"), current.getString("deviceId"))
                // The user or device may have changed while the options were loading.
                checkCurrent(current.getString("userId"), current.getString("deviceId"))
                mutable.value = mutable.value.copy(
                    historyOptions = historyOptions,
                    settingsOptions = settingsOptions
                )
            } catch (error: Exception) {
                // Cancellation is rethrown so that a cancelled job ends quietly instead of being
                // reported as a read failure.
                if (error is CancellationException) throw error
                reportFailure(error, "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u91cd\u8bd5\u3002")
            } finally {
                // This runs on success, failure and cancellation, so the preparing flag is never
                // left set.
                mutable.value = mutable.value.copy(preparing = false)
            }
        }
    }

    fun retryFailed() {
        val keys = (mutable.value.record?.let { batchResults(it) } ?: emptyList())
            .filter { it.optString("state") in setOf("failed", "ready", "conflict") }
            .map { it.getString("key") }
        enqueueRetry(keys)
    }

    fun retryItem(key: String) {
        enqueueRetry(listOf(key))
    }

    private fun enqueueRetry(keys: List<String>) {
        // The set keeps each key once, in first-queued order, so repeated retries of one item do
        // not pile up.
        retryQueue.addAll(keys)
        val running = job
        if (running != null && running.isActive) {
            message("\u672c\u6279\u5904\u7406\u540e\u91cd\u8bd5")
            // Retries wait until the running batch has finished.
            running.invokeOnCompletion {
                scope.launch { processRetryQueue() }
            }
            return
        }
        processRetryQueue()
    }
}
