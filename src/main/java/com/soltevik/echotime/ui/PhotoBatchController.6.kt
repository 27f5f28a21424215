package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.domain.model.PhotoItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhotoBatchController(
    private val scope: CoroutineScope,
    private val photos: () -> List<PhotoItem>
) {
    private val mutable = MutableStateFlow(PhotoBatchScreenState())
    private var job: Job? = null

    fun resume(additionalPoints: Int = 0) {
        if (job?.isActive == true) return
        val record = mutable.value.record?.copyBatchRecord() ?: return
        job = scope.launch { runBatch(record, additionalPoints) }
    }

    fun stop() {
        // Stop while running only pauses; a second stop settles the batch.
        if (job?.isActive == true) {
            pause()
            return
        }
        val record = mutable.value.record?.copyBatchRecord() ?: return
        job = scope.launch {
            mutable.value = mutable.value.copy(stopping = true)
            try {
                val userId = record.getString("userId")
                val deviceId = record.getString("deviceId")
                checkCurrent(userId, deviceId)
                // Stop every remote batch that may still be in flight before settling the local items.
                val remote = record.getJSONArray("items").objects().mapIndexedNotNull { index, item ->
                    if (setOf("pending", "waiting", "ready").contains(item.optString("state"))) record.remoteBatchReference(index)?.first else null
                }.toSet()
                // Items sharing a remote batch were collapsed into one identifier, so each batch
                // gets one stop request.
                remote.forEach { identifier -> request(record, "POST", "/$identifier/stop") }
                // This check runs again because the stop requests suspend, and the user or device
                // may change meanwhile.
                checkCurrent(userId, deviceId)
                record.getJSONArray("items").objects()
                    .filter { setOf("pending", "waiting").contains(it.getString("state")) }
                    .forEach { it.put("state", "skipped") }
                // Ready items had results but no note written, so they become conflicts rather
                // than skipped.
                record.getJSONArray("items").objects()
                    .filter { it.getString("state") == "ready" }
                    .forEach {
                        it.put("state", "conflict")
                        it.put("error", "识别已结束，备注未写入。")
                    }
                record.put("stopped", true)
                record.put("acknowledged", true)
                persist(record)
                mutable.value = mutable.value.copy(
                    running = false,
                    message = ""
                )
            } catch (error: Exception) {
                // Coroutine cancellation is rethrown so it is not shown to the user as a failed
                // stop.
                if (error is CancellationException) throw error
                message((error as? AccountApiException)?.userMessage ?: "暂时无法结束，请重试。")
            } finally {
                // The stopping flag is cleared and completion is announced even after failure or
                // cancellation.
                mutable.value = mutable.value.copy(
                    stopping = false
                )
                notifyCompletion()
            }
        }
    }

    /**
     * Keeps scope order. Example: scope [a,b,c], attempted [b], c no longer listed gives a, if its
     * note is blank.
     */
    fun remainingUnnoted(): List<PhotoItem> {
        val batchRecord = mutable.value.record ?: return emptyList()
        val attempted = batchRecord.optJSONArray("attemptedKeys")?.strings().orEmpty().toSet()
        val currentItems = photos().associateBy { it.photoKey }
        return batchRecord.optJSONArray("scopeKeys")?.strings().orEmpty()
            .filterNot(attempted::contains)
            .mapNotNull(currentItems::get)
            .filter { it.noteText.isBlank() }
    }
}
