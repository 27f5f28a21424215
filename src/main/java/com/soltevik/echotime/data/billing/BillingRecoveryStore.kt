/*
 * Persists billing recovery records in private SharedPreferences, one JSON string per user and
 * client request id plus a per-user index set of those keys. Every operation runs under the shared
 * process lock, so save, load and clear never interleave. Clearing a key also adds it to the
 * in-memory cleared set, which makes a later save of the same record return RejectedCleared until
 * the process ends.
 */
package com.soltevik.echotime.data.billing

import android.content.Context
import android.content.SharedPreferences

class BillingRecoveryStore(private val preferences: SharedPreferences) {
    constructor(context: Context) : this(
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
    )

    internal fun save(record: BillingRecoveryRecord): BillingRecoveryWriteResult = withBillingRecoveryLock {
        loadAll(record.userId)
        val key = recordKey(record.userId, record.request.clientRequestId)
        // A cleared key stays rejected for the rest of the process, even if the record was never
        // stored.
        if (key in ClearedBillingRecoveryKeys) {
            return@withBillingRecoveryLock BillingRecoveryWriteResult.RejectedCleared
        }
        // Adding to the set is idempotent, so re-saving the same request overwrites its JSON
        // without duplicating the index entry.
        val index = preferences.getStringSet(indexKey(record.userId), emptySet()).orEmpty() + key
        val committed = preferences.edit()
            .putString(key, BillingRecoveryJson.encode(record))
            .putStringSet(indexKey(record.userId), index)
            .commit()
        // commit() writes synchronously and reports success, which lets callers tell Persisted
        // from Failed.
        if (committed) BillingRecoveryWriteResult.Persisted else BillingRecoveryWriteResult.Failed
    }

    fun loadAll(userId: String): List<BillingRecoveryRecord> = withBillingRecoveryLock {
        // Results are ordered newest first by updatedAt; matchesKey keeps only entries whose
        // decoded user and request id rebuild the exact key they are stored under.
        readRecoveryRecords(
            preferences = preferences,
            indexKey = indexKey(userId),
            recordPrefix = recordKey(userId, ""),
            decode = BillingRecoveryJson::decode,
            matchesKey = { key, record ->
                record.userId == userId &&
                    key == recordKey(userId, record.request.clientRequestId)
            },
        ).sortedByDescending(BillingRecoveryRecord::updatedAt)
    }

    fun clear(userId: String, orderId: String?, clientRequestId: String): Boolean = withBillingRecoveryLock {
        loadAll(userId)
        val key = recordKey(userId, clientRequestId)
        val storedRecord = preferences.getString(key, null)?.let(BillingRecoveryJson::decode)
        // Clearing a missing record still succeeds and blocks any later save of that key.
        if (storedRecord == null) {
            ClearedBillingRecoveryKeys += key
            return@withBillingRecoveryLock true
        }
        // orderId only counts when both sides have one: stored "A" with "B" refuses, while "A"
        // with null proceeds.
        if (
            storedRecord.userId != userId ||
            storedRecord.request.clientRequestId != clientRequestId ||
            (orderId != null && storedRecord.orderId != null && storedRecord.orderId != orderId)
        ) {
            return@withBillingRecoveryLock false
        }
        val index = preferences.getStringSet(indexKey(userId), emptySet()).orEmpty() - key
        val committed = preferences.edit().remove(key).putStringSet(indexKey(userId), index).commit()
        // Only a committed removal marks the key cleared, so a failed clear leaves saving
        // possible.
        if (committed) ClearedBillingRecoveryKeys += key
        committed
    }

    /**
     * Answers from memory only; the cleared set starts empty in each new process.
     */
    fun wasCleared(userId: String, clientRequestId: String): Boolean =
        withBillingRecoveryLock { recordKey(userId, clientRequestId) in ClearedBillingRecoveryKeys }
}
