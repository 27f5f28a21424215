/*
 * Room table of albums; albumId defaults to 0 so Room assigns a new id on insert.
 */
package com.soltevik.echotime.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "albums")
data class AlbumEntity(
    @PrimaryKey(autoGenerate = true)
    val albumId: Long = 0,
    val albumName: String,
    val createdAt: Long,
    val updatedAt: Long,
    val sortOrder: Int = 0
)
