/*
 * Manages the membership rows that link video keys to collections: add, remove, list the keys of
 * one collection, list all rows, and remove keys from every collection at once.
 */
package com.soltevik.echotime.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.soltevik.echotime.data.entity.VideoCollectionVideoEntity

@Dao
interface VideoCollectionVideoDao {

    /**
     * Rows that conflict with existing ones are skipped rather than thrown on. The returned list
     * has one id per input row, with -1 for each row that was ignored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(entities: List<VideoCollectionVideoEntity>): List<Long>

    @Query("DELETE FROM video_collection_video WHERE collectionId = :collectionId AND videoKey IN (:videoKeys)")
    suspend fun removeFromCollection(collectionId: Long, videoKeys: List<String>)

    /**
     * Keys come back oldest-added first.
     */
    @Query("SELECT videoKey FROM video_collection_video WHERE collectionId = :collectionId ORDER BY addedAt ASC")
    suspend fun getVideoKeys(collectionId: Long): List<String>

    @Query("SELECT * FROM video_collection_video")
    suspend fun getAll(): List<VideoCollectionVideoEntity>

    /**
     * Deletes the given keys from every collection at once, whatever their collectionId.
     */
    @Query("DELETE FROM video_collection_video WHERE videoKey IN (:videoKeys)")
    suspend fun removeVideoKeysFromAllCollections(videoKeys: List<String>)
}
