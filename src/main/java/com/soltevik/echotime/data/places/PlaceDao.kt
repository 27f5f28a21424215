/*
 * Room access to the media_place table, with a guarded save that keeps manual place entries from
 * being replaced by automatic ones.
 */
package com.soltevik.echotime.data.places

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface PlaceDao {
    /**
     * REPLACE overwrites any row with the same primary key, manual rows included. saveAutomatic is
     * the write that checks for a manual entry first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: PlaceEntry)

    /**
     * 手动设置的地名优先：已有手动条目时不写入，返回已存的条目；否则写入并返回 entry。
     */
    @Transaction
    suspend fun saveAutomatic(entry: PlaceEntry): PlaceEntry {
        val current = get(entry.id)
        if (current?.manual == true) return current
        upsert(entry)
        return entry
    }

    /**
     * Deletes in batches so a long id list stays under SQLite's bound-parameter limit.
     */
    @Transaction
    suspend fun delete(ids: List<String>) {
        // 1,200 ids run as batches of 500, 500 and 200 inside one transaction, so a failing batch
        // rolls back the others. An empty list runs no batch.
        ids.chunked(500).forEach { deleteBatch(it) }
    }

    @Query("SELECT * FROM media_place WHERE id = :id")
    suspend fun get(id: String): PlaceEntry?

    @Query("SELECT * FROM media_place")
    suspend fun all(): List<PlaceEntry>

    /**
     * Room expands :ids into one bound parameter per id.
     */
    @Query("DELETE FROM media_place WHERE id IN (:ids)")
    suspend fun deleteBatch(ids: List<String>)
}
