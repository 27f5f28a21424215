package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.domain.rules.PhotoBatchResultRules
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhotoBatchController(
    private val scope: CoroutineScope,
    internal val notesChanged: () -> Unit
) {
    internal val mutable = MutableStateFlow(PhotoBatchScreenState())
    /**
     * One buffer slot lets tryEmit succeed without waiting on a slow collector; with no collector
     * the set is dropped.
     */
    private val completed = MutableSharedFlow<Set<String>>(extraBufferCapacity = 1)
    internal var job: Job? = null

    fun saveReady() {
        // Only one save runs at a time; calls during an active save are ignored.
        if (job?.isActive == true) return
        val value = mutable.value.record ?: return
        val record = copyBatchRecord(value) ?: return
        job = scope.launch {
            mutable.value = mutable.value.copy(
                saving = true,
                message = ""
            )
            try {
                val items = record.getJSONArray("items")
                val ready = objects(items).filter {
                    it.getString("state") == "ready"
                }
                // A failing save ends the loop, so later ready items stay unsaved and nothing is
                // acknowledged.
                for (item in ready) {
                    save(record, item)
                }
                acknowledgeIfSuccessful()
            } catch (error: Exception) {
                // Cancellation must propagate so the coroutine stops; only other failures become a
                // user message.
                if (error is CancellationException) throw error
                message(
                    (error as? AccountApiException)?.userMessage
                        ?: "备注保存失败。"
                )
            } finally {
                // Runs on success, failure and cancellation, so saving is always cleared and
                // listeners are told.
                mutable.value = mutable.value.copy(saving = false)
                notifyCompletion()
                notesChanged()
                endBackground()
            }
        }
    }

    private fun updateResultPriority() {
        val value = mutable.value
        val results = value.record?.let(::batchResults).orEmpty()
        // Attention keys are recomputed only once the batch has settled.
        if (value.busy || value.running) return
        if (results.any { it.optString("state") in setOf("pending", "waiting") }) {
            return
        }
        val keys = results.filter { result ->
            PhotoBatchResultRules.needsAttention(result.optString("state"))
        }.map { it.getString("key") }.toSet()
        mutable.value = value.copy(attentionKeys = keys)
    }

    internal fun notifyCompletion() {
        updateResultPriority()
        val value = mutable.value
        val results = value.record?.let(::batchResults).orEmpty()
        if (value.hasQueuedSelection || results.isEmpty()) return
        if (
            results.any {
                it.getString("state") in setOf("pending", "waiting", "ready")
            }
        ) return
        completed.tryEmit(results.map { it.getString("key") }.toSet())
    }

    private suspend fun acknowledgeIfSuccessful() {
        val value = mutable.value
        val current = value.record ?: return
        val record = copyBatchRecord(current) ?: return
        val results = batchResults(record)
        if (value.hasQueuedSelection || results.isEmpty()) return
        val terminal = setOf("saved", "skipped")
        // Acknowledge only when every result is saved or skipped and no unnoted item remains.
        if (results.any { it.getString("state") !in terminal }) return
        if (remainingUnnoted().isNotEmpty()) return
        val userId = record.getString("userId")
        val deviceId = record.getString("deviceId")
        checkCurrent(userId, deviceId)
        record.put("acknowledged", true)
        persist(record)
    }
}
