/*
 * Room table of named video collections; a zero collectionId lets Room generate the key on insert.
 */
package com.soltevik.echotime.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity

data class VideoCollectionEntity(
    @PrimaryKey(autoGenerate = true)
    val collectionId: Long = 0,
    val collectionName: String,
    val createdAt: Long,
    val updatedAt: Long,
    val sortOrder: Int = 0,
)
