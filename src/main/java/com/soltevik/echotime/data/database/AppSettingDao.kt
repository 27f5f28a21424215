package com.soltevik.echotime.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.soltevik.echotime.data.entity.AppSettingEntity

@Dao interface AppSettingDao {
    @Query("SELECT * FROM app_setting WHERE `key` = :key") suspend fun get(key: String): AppSettingEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(entity: AppSettingEntity)
}
