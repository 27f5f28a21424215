/*
 * Merges index-listed and prefix-matched keys, decodes each stored string and keeps matching
 * records; any bad entry fails the whole call, so callers get every record or an exception.
 */
package com.soltevik.echotime.data.billing

import android.content.SharedPreferences
import com.soltevik.echotime.data.account.AccountApiException

// Reads indexed and prefixed records; unreadable entries are set aside under "quarantine_<indexKey>" and abort the read.
fun <T> readRecoveryRecords(
    preferences: SharedPreferences,
    indexKey: String,
    recordPrefix: String,
    decode: (String) -> T?,
    matchesKey: (String, T) -> Boolean
): List<T> {
    val quarantine = linkedSetOf<String>()
    val records = mutableListOf<T>()
    try {
        val indexed = preferences.getStringSet(indexKey, emptySet()).orEmpty()
        val unindexed = preferences.all.keys
            .filter { it.startsWith(recordPrefix) }
        // Set union: a key both indexed and prefixed is visited once.
        for (key in indexed + unindexed) {
            val record = try {
                preferences.getString(key, null)?.let(decode)
            } catch (_: ClassCastException) {
                null
            }
            when {
                record == null -> quarantine += key
                matchesKey(key, record) -> records.add(record)
                // Mismatches are quarantined only when indexed; unindexed ones are skipped.
                key in indexed -> quarantine += key
            }
        }
    } catch (_: ClassCastException) {
        // A wrong-typed index value fails outside the loop, so the index key itself is
        // quarantined.
        quarantine += indexKey
    }
    if (quarantine.isNotEmpty()) {
        // commit writes synchronously before the throw.
        preferences.edit().putStringSet("quarantine_$indexKey", quarantine).commit()
        throw AccountApiException(
            userMessage = "本机恢复信息损坏，原记录已保留，已暂停新操作。请先核对原订单或任务，联系支持恢复记录。",
            errorCode = "recovery_record_corrupted"
        )
    }
    return records
}
