/*
 * Room table linking an album to a photo key; the composite primary key lets each pair appear
 * once.
 */
package com.soltevik.echotime.data.entity

import androidx.room.Entity

@Entity(tableName = "album_photos", primaryKeys = ["albumId", "photoKey"])
data class AlbumPhotoEntity(
    val albumId: Long,
    val photoKey: String,
    val createdAt: Long
)
