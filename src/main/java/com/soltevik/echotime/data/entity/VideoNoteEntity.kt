/*
 * Room table holding one note per video, keyed by videoKey, with MediaStore volume, id, URI and
 * file metadata stored beside the note text and timestamps.
 */
package com.soltevik.echotime.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index can serve lookups by volume and MediaStore id together, or by volume alone.
 */
@Entity(
    indices = [
        Index(value = ["volumeName", "mediaStoreId"]),
        Index(value = ["updatedAt"]),
        Index(value = ["durationMillis"]),
        Index(value = ["videoKey"], unique = true),
    ],
)
data class VideoNoteEntity(
    @PrimaryKey
    val videoKey: String,
    val volumeName: String,
    val mediaStoreId: Long,
    val contentUri: String,
    val displayName: String,
    val dateTaken: Long?,
    val dateModified: Long?,
    val dateAdded: Long?,
    val size: Long,
    val mimeType: String,
    val durationMillis: Long?,
    val noteText: String,
    val createdAt: Long,
    val updatedAt: Long,
    val lastSeenAt: Long? = null,
)
