/*
 * Manages chained photo batch JSON objects, each with an "items" array of keyed entries that carry
 * a "state". continueFrom links a new batch to the one before it, keeping only archived batches
 * that have items neither saved nor skipped. promotingResult swaps such an archive back in as the
 * current batch. Archives are stripped of their chain fields, so they never nest.
 */
package com.soltevik.echotime.ui

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.allBatchItems(): List<JSONObject> =
    (optJSONArray("previousBatches")?.objects().orEmpty()
        .flatMap { it.getJSONArray("items").objects() } +
        getJSONArray("items").objects())

/**
 * Unlike allBatchItems, this drops archived items that are already saved or skipped, but keeps
 * every current item whatever its state.
 */
fun JSONObject.batchResults(): List<JSONObject> {
    return optJSONArray("previousBatches")?.objects().orEmpty()
        .flatMap { batch ->
            batch.getJSONArray("items").objects().filter {
                it.optString("state") !in setOf("saved", "skipped")
            }
        } + getJSONArray("items").objects()
}

/**
 * Checks only the current items, not archived batches; an item with no "state" counts as
 * unresolved.
 */
fun JSONObject.hasUnresolvedBatchResults(): Boolean {
    return getJSONArray("items").objects().any {
        it.optString("state") !in setOf("saved", "skipped")
    }
}

fun JSONObject.archivedBatch(): JSONObject =
    JSONObject(toString()).apply {
        remove("previousBatches")
        remove("scopeKeys")
        remove("attemptedKeys")
        remove("startFallback")
    }

// Chains this batch onto [previous], carrying over its scope, attempted keys and unresolved batches.
fun JSONObject.continueFrom(previous: JSONObject) {
    // The snapshot drops previous's own startFallback, so fallbacks stay one level deep.
    val fallbackSnapshot = JSONObject(previous.toString()).apply {
        remove("startFallback")
    }
    put("startFallback", fallbackSnapshot)
    put("scopeKeys", previous.optJSONArray("scopeKeys"))
    val attempted = previous.optJSONArray("attemptedKeys")?.strings().orEmpty()
    val currentKeys = getJSONArray("items").objects().map { it.getString("key") }
    // Example: attempted [a,b] plus current keys [b,c] gives [a,b,c], since distinct keeps the
    // first-seen order.
    put("attemptedKeys", JSONArray((attempted + currentKeys).distinct()))
    val retainedBatches = previous.optJSONArray("previousBatches")?.objects().orEmpty()
        .filter { it.hasUnresolvedBatchResults() }
        .toMutableList()
    if (previous.hasUnresolvedBatchResults()) retainedBatches += previous.archivedBatch()
    put("previousBatches", JSONArray(retainedBatches))
}

// Makes the earlier batch holding [key] the current one, archiving this batch if it still has unresolved results.
fun JSONObject.promotingResult(key: String): JSONObject {
    // If the key is in the current batch, or in no batch at all, this returns an unchanged copy.
    if (getJSONArray("items").objects().any { it.getString("key") == key }) {
        return JSONObject(toString())
    }
    val batches = optJSONArray("previousBatches")?.objects().orEmpty()
    val source = batches.firstOrNull { batch ->
        batch.getJSONArray("items").objects().any { it.getString("key") == key }
    } ?: return JSONObject(toString())
    return JSONObject(source.toString()).apply {
        put("scopeKeys", this@promotingResult.optJSONArray("scopeKeys"))
        put("attemptedKeys", this@promotingResult.optJSONArray("attemptedKeys"))
        val remaining = batches
            .filter { it.optString("requestId") != source.optString("requestId") && it.hasUnresolvedBatchResults() }
            .toMutableList()
        if (this@promotingResult.hasUnresolvedBatchResults()) remaining += this@promotingResult.archivedBatch()
        put("previousBatches", JSONArray(remaining))
    }
}

fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
