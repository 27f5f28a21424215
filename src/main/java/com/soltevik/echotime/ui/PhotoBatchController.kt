package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.PhotoBatchBudget
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

/**
 * A conflict whose draft is null or blank is marked failed.
 */
internal fun JSONObject.recoverEmptyBatchResults(): JSONObject = apply {
    getJSONArray("items").objects()
        .filter { it.optString("state") == "conflict" && (it.isNull("draft") || it.optString("draft").isBlank()) }
        .forEach { it.put("state", "failed") }
}

internal fun batchBudget(count: Int, options: JSONObject?) = PhotoBatchBudget(
    photoCount = count,
    remainingQuota = options?.optInt("remainingQuota") ?: 0,
    pointCost = options?.optInt("pointsPerImage") ?: 0,
    availablePoints = options?.takeIf { it.has("availablePoints") && !it.isNull("availablePoints") }?.getInt("availablePoints")
)

internal fun prepareFailedBatchRetry(
    record: JSONObject,
    remote: JSONObject,
    onlyKeys: Set<String>? = null
): JSONObject {
    val updated = copyBatchRecord(record)
    val operations = remote.getJSONArray("items").objects()
    updated.getJSONArray("items").objects().forEachIndexed { index, item ->
        if (
            item.getString("state") != "failed" ||
            onlyKeys?.contains(item.getString("key")) == false
        ) return@forEachIndexed
        // Exactly one remote operation must match both index and key, or single throws and the
        // whole retry aborts.
        val operation = operations.single {
            it.getInt("index") == index && it.getString("mediaKey") == item.getString("key")
        }.getJSONObject("operation")
        item.put("retryOperationId", operation.getString("operationId"))
        item.put("state", "pending")
        item.remove("error")
        item.remove("taskId")
        item.remove("draft")
    }
    return updated.put("stopped", false).put("acknowledged", false)
}
