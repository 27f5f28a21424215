/*
 * Copies, compares and locates JSON batch records. copyBatchRecord copies nested objects,
 * including objects inside arrays, while shallowCopy shares nested values. remoteBatchReference
 * turns a local item index into a remote batch id and offset, either directly or through the
 * "continuous" record's segments.
 */
package com.soltevik.echotime.ui

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.shallowCopy() = JSONObject().apply { this@shallowCopy.keys().forEach { put(it, this@shallowCopy.get(it)) } }

fun JSONObject.copyBatchRecord(): JSONObject = JSONObject().apply {
    this@copyBatchRecord.keys().forEach { key ->
        val value = this@copyBatchRecord.get(key)
        put(key, when (value) {
            is JSONObject -> value.copyBatchRecord()
            is JSONArray -> JSONArray(List(value.length()) { index ->
                val item = value.get(index)
                if (item is JSONObject) item.copyBatchRecord() else item
            })
            else -> value
        })
    }
}

internal fun JSONObject.sameBatchItem(other: JSONObject): Boolean =
    length() == other.length() && keys().asSequence().all { opt(it) == other.opt(it) }

fun JSONObject.remoteBatchReference(index: Int): Pair<String, Int>? {
    if (!optBoolean("continuous")) return optString("batchId").takeIf { it.isNotBlank() }?.let { it to index }
    val segments = optJSONArray("segments")?.objects() ?: return null
    // For example, a segment with start 10 and count 5 matches index 12, since 12 - 10 = 2 < 5,
    // and yields offset 2.
    val segment = segments.firstOrNull { index >= it.getInt("start") && index - it.getInt("start") < it.getInt("count") } ?: return null
    val id = segment.optString("batchId").takeIf { it.isNotBlank() } ?: return null
    return id to index - segment.getInt("start")
}
