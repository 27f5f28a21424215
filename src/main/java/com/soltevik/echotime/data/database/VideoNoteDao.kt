/*
 * Declares the video_note queries: a replacing insert, a full read, a lookup by videoKey and a
 * delete by a list of keys.
 */
package com.soltevik.echotime.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.soltevik.echotime.data.entity.VideoNoteEntity

@Dao
interface VideoNoteDao {

    /**
     * REPLACE deletes any conflicting row before inserting, so the entity must carry every
     * column's final value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: VideoNoteEntity)

    @Query("SELECT * FROM video_note")
    suspend fun getAll(): List<VideoNoteEntity>

    @Query("SELECT * FROM video_note WHERE videoKey = :videoKey")
    suspend fun get(videoKey: String): VideoNoteEntity?

    @Query("DELETE FROM video_note WHERE videoKey IN (:videoKeys)")
    suspend fun deleteAll(videoKeys: List<String>)
}
