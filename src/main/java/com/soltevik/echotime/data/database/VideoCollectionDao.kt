/*
 * Defines the database operations for video collections: create, list newest first, look up by id,
 * delete, count by name and rename. Parameters are bound by name from the :placeholders in each
 * query.
 */
package com.soltevik.echotime.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.soltevik.echotime.data.entity.VideoCollectionEntity

@Dao
interface VideoCollectionDao {

    /**
     * Returns the row id of the new row. The default conflict strategy applies, so a constraint
     * conflict throws instead of replacing the existing row.
     */
    @Insert
    suspend fun insert(entity: VideoCollectionEntity): Long

    @Query("SELECT * FROM video_collection ORDER BY createdAt DESC")
    suspend fun getAll(): List<VideoCollectionEntity>

    @Query("SELECT * FROM video_collection WHERE collectionId = :collectionId")
    suspend fun get(collectionId: Long): VideoCollectionEntity?

    @Query("DELETE FROM video_collection WHERE collectionId = :collectionId")
    suspend fun delete(collectionId: Long)

    /**
     * Counting rows with exactly this name lets a caller check whether a name is already taken
     * before inserting or renaming.
     */
    @Query("SELECT COUNT(*) FROM video_collection WHERE collectionName = :collectionName")
    suspend fun countByName(collectionName: String): Int

    /**
     * Returns the number of rows changed: 0 when the collection no longer exists.
     */
    @Query("UPDATE video_collection SET collectionName = :collectionName, updatedAt = :updatedAt WHERE collectionId = :collectionId")
    suspend fun rename(collectionId: Long, collectionName: String, updatedAt: Long): Int
}
