/*
 * Stores one photo batch record per user as JSON in the app settings table, in a review or a batch
 * namespace depending on `reviewOnly`. `read` loads the main row and, when it has
 * `storedItemCount`, rebuilds `items` from separate rows under a per-request key prefix. `save`
 * runs in one Room transaction: it carries user edits forward from the stored record of the same
 * request and, in continuous mode, rewrites only changed item rows. It then removes leftover rows
 * and writes the main row without items. Both methods refresh a cache keyed by the exact stored
 * main-row string.
 */
package com.soltevik.echotime.ui

import androidx.room.withTransaction
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.entity.AppSettingEntity
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 按用户在应用设置表中保存批量照片记录；连续模式下条目逐行单独存储，主记录只保留条目数量。
 */
internal class PhotoBatchLedger(
    private val database: EchoTimeDatabase,
    private val reviewOnly: Boolean,
) {
    /**
     * Holds the full record, with items, that belongs to `cachedJson`; it is reused only while the
     * stored main row still equals that string.
     */
    private var cached: JSONObject? = null
    private var cachedJson: String? = null

    private fun key(user: String) = if (reviewOnly) "photo_review_v1:$user" else "photo_batch_v1:$user"

    private fun prefix(record: JSONObject) =
        key(record.getString("userId")) + ":items:" + record.getString("requestId") + ":"

    suspend fun load(user: String): JSONObject? = read(user)?.copyBatchRecord()

    private suspend fun read(user: String): JSONObject? {
        val json = database.appSettingDao().get(key(user))?.value ?: return null
        // An unchanged main-row string returns the cached object itself, skipping the item-row
        // query; `load` then copies it.
        if (json == cachedJson) return cached

        val record = JSONObject(json)
        // Records without `storedItemCount` keep their items inline in the main row.
        if (!record.has("storedItemCount")) {
            record.recoverEmptyBatchResults()
            cachedJson = json
            cached = record
            return record
        }

        val rows = prefix(record)
        // The "~" upper bound covers every row under the prefix, because the zero-padded digit
        // suffixes sort below '~' as strings.
        val entities = database.appSettingDao().range(rows, rows + "~")
        // For example, a main row saying 5 with only 4 item rows found throws
        // `IllegalStateException` instead of returning a partial batch.
        check(entities.size == record.getInt("storedItemCount")) {
            "本地识别记录不完整，请稍后重试。"
        }
        // Items come back in row-key order, which matches index order because of the 10-digit
        // padding.
        record.put("items", JSONArray(entities.map { JSONObject(it.value) }))
        record.recoverEmptyBatchResults()
        cachedJson = json
        cached = record
        return record
    }

    suspend fun save(record: JSONObject) {
        database.withTransaction {
            val user = record.getString("userId")
            // Reading inside the transaction keeps the edit carry-over and the diff consistent
            // with what gets overwritten.
            val existing = read(user)
            // 同一请求（或其起始回退请求）中已被用户编辑过的条目，在新记录里保留编辑标记。
            if (existing != null) {
                val fallback = existing.optJSONObject("startFallback")
                val sameRequest =
                    existing.optString("requestId") == record.optString("requestId") ||
                        fallback?.optString("requestId") == record.optString("requestId")
                if (sameRequest) {
                    val edited = existing.allBatchItems()
                        .filter { it.optBoolean("userEdited") }
                        .map { it.getString("key") }
                        .toSet()
                    record.allBatchItems()
                        .filter { it.getString("key") in edited }
                        .forEach { item ->
                            item.put("userEdited", true)
                            // Edited items in "ready" or "conflict" become "saved" and drop their
                            // error; items in other states keep their state.
                            if (item.optString("state") in setOf("ready", "conflict")) {
                                item.put("state", "saved")
                                item.remove("error")
                            }
                        }
                }
            }
            val stripped = record.shallowCopy()
            val now = System.currentTimeMillis()
            if (record.optBoolean("continuous")) {
                val storedItems = existing
                    ?.takeIf {
                        it.has("storedItemCount") &&
                            it.optString("requestId") == record.optString("requestId")
                    }
                    ?.getJSONArray("items")
                    ?.objects()
                    .orEmpty()
                val next = record.getJSONArray("items").objects()
                val rows = prefix(record)
                // 只重写与已存储版本不同的条目行
                next.forEachIndexed { index, item ->
                    if (index >= storedItems.size || !item.sameBatchItem(storedItems[index])) {
                        database.appSettingDao().upsert(
                            AppSettingEntity(
                                "$rows${index.toString().padStart(10, '0')}",
                                item.toString(),
                                now,
                            ),
                        )
                    }
                }
                // Shrinking from 5 to 3 items deletes rows from suffix 0000000003 through the end
                // of the prefix.
                if (next.size < storedItems.size) {
                    database.appSettingDao().deleteRange("$rows${next.size.toString().padStart(10, '0')}", rows + "~")
                }
                stripped.put("items", JSONArray())
                    .put("storedItemCount", next.size)
                    .put("storageRevision", UUID.randomUUID().toString())
            }
            // A stored split record from a different request has its item rows removed.
            existing
                ?.takeIf { it.has("storedItemCount") && it.optString("requestId") != record.optString("requestId") }
                ?.let { database.appSettingDao().deleteRange(prefix(it), prefix(it) + "~") }
            val json = stripped.toString()
            database.appSettingDao().upsert(AppSettingEntity(key(user), json, now))
            cachedJson = json
            // The cache keeps the full record with items, plus the stored count, not the stripped
            // main row.
            cached = record.copyBatchRecord().also { kept ->
                if (stripped.has("storedItemCount")) {
                    kept.put("storedItemCount", stripped.getInt("storedItemCount"))
                }
            }
        }
    }
}
