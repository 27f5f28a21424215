package com.soltevik.echotime.ui

import com.soltevik.echotime.data.servicebilling.ServiceBillingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class PhotoBatchController(
    private val api: ServiceBillingRepository,
    internal val mutable: MutableStateFlow<PhotoBatchScreenState>
) {
    internal suspend fun refreshFunding() {
        try {
            // With no record, the refresh ends without changing fundingOptions.
            val record = mutable.value.record ?: return
            val options = request(record, "GET", "/options")
            if (record.has("queueId")) {
                val queue = request(record, "GET", "/queues/${record.getString("queueId")}")
                // The requests above suspend, so the stored record is read again. The committed
                // count is written only if the record still has the same requestId; otherwise the
                // result is dropped.
                val current = mutable.value.record ?: return
                val updated = current.takeIf { it.optString("requestId") == record.optString("requestId") }
                    ?.let(::copyBatchRecord)
                    ?: return
                updated.put("committedPoints", queue.getInt("committedPoints"))
                persist(updated)
            }
            checkCurrent(record.getString("userId"), record.getString("deviceId"))
            mutable.value = mutable.value.copy(fundingOptions = options)
        } catch (cause: Exception) {
            // Cancellation is rethrown so the coroutine still stops. Any other failure clears
            // fundingOptions instead of leaving stale options shown.
            if (cause is CancellationException) throw cause
            mutable.value = mutable.value.copy(fundingOptions = null)
        }
    }

    private suspend fun authorizeQueue(record: JSONObject) {
        // The record's requestId is the clientRequestId, so every call for one record sends the
        // same id.
        val created = request(
            record = record,
            method = "POST",
            suffix = "/queues",
            body = JSONObject()
                .put("clientRequestId", record.getString("requestId"))
                .put("maxPoints", record.getInt("maxPoints"))
        )
        checkCurrent(record.getString("userId"), record.getString("deviceId"))
        record.put("queueId", created.getString("queueId"))
            .put("committedPoints", created.getInt("committedPoints"))
        persist(record)
    }

    private suspend fun prepareSegment(record: JSONObject, index: Int) {
        val segments = record.optJSONArray("segments") ?: JSONArray().also { record.put("segments", it) }
        // A segment covers the indexes from start to start + count - 1.
        var segment = segments.objects().firstOrNull {
            index >= it.getInt("start") && index - it.getInt("start") < it.getInt("count")
        }
        if (segment == null) {
            // Items are grouped into segments of up to 50, aligned on multiples of 50.
            val start = index / 50 * 50
            segment = JSONObject()
                .put("start", start)
                .put("count", minOf(50, record.getJSONArray("items").length() - start))
                .put("requestId", "${record.getString("requestId")}-$start")
            segments.put(segment)
        }
        // A segment with a batchId was already submitted, so nothing is sent again.
        if (segment.has("batchId")) return
        // The new segment and its requestId are saved before the call, so a retry after a failed
        // call sends the same clientRequestId.
        persist(record)

        val keys = record.getJSONArray("items").objects()
            .drop(segment.getInt("start"))
            .take(segment.getInt("count"))
            .map { it.getString("key") }
        val batch = request(
            record = record,
            method = "POST",
            suffix = "",
            body = JSONObject()
                .put("clientRequestId", segment.getString("requestId"))
                .put("mediaKeys", JSONArray(keys))
                .put("noteStrategy", record.getString("strategy"))
                .put("maxPoints", 500)
                .put("requireFullFunding", false)
                .put("queueId", record.getString("queueId"))
        )
        checkCurrent(record.getString("userId"), record.getString("deviceId"))
        segment.put("batchId", batch.getString("batchId"))
        persist(record)
    }

    private suspend fun request(
        record: JSONObject,
        method: String,
        suffix: String,
        body: JSONObject? = null
    ): JSONObject = JSONObject(
        api.batchRequest(
            method,
            suffix,
            body?.toString(),
            record.getString("userId"),
            record.getString("deviceId")
        )
    )

}
