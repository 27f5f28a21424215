/*
 * Room table of key-value settings; the key is the primary key, so each key has one row.
 */
package com.soltevik.echotime.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_settings")
data class AppSettingEntity(
    @PrimaryKey val key: String,
    val value: String,
    val updatedAt: Long
)
