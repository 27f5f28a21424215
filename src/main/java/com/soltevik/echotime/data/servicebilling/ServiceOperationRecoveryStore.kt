/*
 * Persists recovery records for service operations in one private SharedPreferences file. Each
 * record is a JSON string keyed by user and client request, and each user has a string set
 * indexing those record keys. save and clear change a record and its index in a single commit, and
 * both run loadAll under the shared process lock before touching keys. Records cleared while the
 * process runs are remembered in ClearedRecoveryKeys, so a later save for the same key is refused
 * instead of bringing the record back.
 */
package com.soltevik.echotime.data.servicebilling

import android.content.Context
import android.content.SharedPreferences
import com.soltevik.echotime.data.billing.readRecoveryRecords

class ServiceOperationRecoveryStore(
    private val preferences: SharedPreferences,
) {
    /**
     * Opens the preferences file named by PREFERENCES_NAME in private mode. Every instance in the
     * process shares the same lock and cleared-key set.
     */
    constructor(
        context: Context,
    ) : this(
        preferences =
            context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE,
            ),
    )

    /**
     * Refuses a key cleared earlier in this process. Otherwise it writes the encoded record and
     * adds its key to the user's index in the same edit.
     */
    internal fun save(value: ServiceOperationRecovery): ServiceRecoveryWriteResult =
        withServiceOperationRecoveryLock {
            loadAll(value.userId)
            val key = recordKey(value.userId, value.clientRequestId)
            if (key in ClearedRecoveryKeys) {
                return@withServiceOperationRecoveryLock ServiceRecoveryWriteResult.RejectedCleared
            }
            // Kotlin's plus builds a new set and leaves the instance returned by getStringSet
            // unmodified. Adding a key that is already present leaves the index unchanged.
            val index = preferences.getStringSet(indexKey(value.userId), emptySet()).orEmpty() + key
            val committed =
                preferences
                    .edit()
                    .putString(key, ServiceOperationRecoveryJson.encode(value))
                    .putStringSet(indexKey(value.userId), index)
                    .commit()
            // commit writes synchronously and reports whether the write succeeded, so false maps
            // to Failed.
            if (committed) {
                ServiceRecoveryWriteResult.Persisted
            } else {
                ServiceRecoveryWriteResult.Failed
            }
        }

    fun loadAll(userId: String): List<ServiceOperationRecovery> =
        withServiceOperationRecoveryLock {
            // Keys for user "a" start with "record_a_", a prefix that keys for user "a_b" share,
            // because "_" is not encoded. matchesKey drops such records. Results are sorted
            // newest first.
            readRecoveryRecords(
                preferences = preferences,
                indexKey = indexKey(userId),
                recordPrefix = recordKey(userId, ""),
                decode = ServiceOperationRecoveryJson::decode,
                matchesKey = { key, value ->
                    value.userId == userId &&
                        key == recordKey(userId, value.clientRequestId)
                },
            ).sortedByDescending { it.updatedAt }
        }

    /**
     * Returns true when nothing is stored for the key, and still marks it cleared so a late save
     * cannot recreate it. Returns false when the stored record names another user or request. It
     * also returns false when both sides carry an operationId and the two differ; a null
     * operationId on either side matches any.
     */
    fun clear(
        userId: String,
        clientRequestId: String,
        operationId: String?,
    ): Boolean =
        withServiceOperationRecoveryLock {
            loadAll(userId)
            val key = recordKey(userId, clientRequestId)
            val current =
                preferences.getString(key, null)
                    ?.let(ServiceOperationRecoveryJson::decode)
            if (current == null) {
                ClearedRecoveryKeys += key
                return@withServiceOperationRecoveryLock true
            }
            if (current.userId != userId || current.clientRequestId != clientRequestId) {
                return@withServiceOperationRecoveryLock false
            }
            if (operationId != null &&
                current.operationId != null &&
                current.operationId != operationId
            ) {
                return@withServiceOperationRecoveryLock false
            }
            val index = preferences.getStringSet(indexKey(userId), emptySet()).orEmpty() - key
            val committed =
                preferences
                    .edit()
                    .remove(key)
                    .putStringSet(indexKey(userId), index)
                    .commit()
            // The key is marked cleared only after a successful commit, so a failed removal still
            // allows later saves.
            if (committed) {
                ClearedRecoveryKeys += key
            }
            committed
        }

    /**
     * Reads only the in-memory set, so it reports clears made in this process and nothing from
     * earlier runs.
     */
    fun wasCleared(
        userId: String,
        clientRequestId: String,
    ): Boolean =
        withServiceOperationRecoveryLock {
            recordKey(userId, clientRequestId) in ClearedRecoveryKeys
        }
}
