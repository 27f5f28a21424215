/*
 * Declares the Room queries over the photo_note table, with every row addressed by its photoKey.
 * Whole rows are written through the REPLACE inserts, while updateFingerprintMetadata refreshes
 * only the file-identity columns of a row that already exists.
 */
package com.soltevik.echotime.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.soltevik.echotime.data.entity.PhotoNoteEntity

@Dao
interface PhotoNoteDao {

    @Query("SELECT * FROM photo_note WHERE photoKey = :photoKey")
    suspend fun get(photoKey: String): PhotoNoteEntity?

    /**
     * Returns all notes, including orphans.
     */
    @Query("SELECT * FROM photo_note")
    suspend fun getAll(): List<PhotoNoteEntity>

    /**
     * On a photoKey conflict, REPLACE deletes the stored row and inserts the given entity. Every
     * column comes from the argument, and nothing is merged from the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PhotoNoteEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<PhotoNoteEntity>)

    /**
     * Writing lastSeenAt while setting missingSince to NULL marks the photo as present again. If
     * no row has this photoKey, the update changes zero rows and raises no error.
     */
    @Query(
        "UPDATE photo_note SET currentMediaStoreId = :currentMediaStoreId, " +
            "fileSize = :fileSize, contentHash = :contentHash, " +
            "exifDateTimeOriginal = :exifDateTimeOriginal, width = :width, height = :height, " +
            "lastSeenAt = :lastSeenAt, missingSince = NULL WHERE photoKey = :photoKey",
    )
    suspend fun updateFingerprintMetadata(
        photoKey: String,
        currentMediaStoreId: Long,
        fileSize: Long,
        contentHash: String?,
        exifDateTimeOriginal: Long?,
        width: Int?,
        height: Int?,
        lastSeenAt: Long,
    )

    @Query("DELETE FROM photo_note WHERE photoKey = :photoKey")
    suspend fun delete(photoKey: String)

    @Query("DELETE FROM photo_note WHERE photoKey IN (:photoKeys)")
    suspend fun deleteAll(photoKeys: List<String>)
}
