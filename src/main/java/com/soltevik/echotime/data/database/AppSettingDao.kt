/*
 * Room access to key-value rows in app_settings: get one key, upsert, list or delete every key in
 * a string range, and delete a key only if its value has not changed.
 */
package com.soltevik.echotime.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.soltevik.echotime.data.entity.AppSettingEntity

@Dao interface AppSettingDao {
    @Query("SELECT * FROM app_settings WHERE `key` = :key") suspend fun get(key: String): AppSettingEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(entity: AppSettingEntity)
    /**
     * The range includes from and excludes to, and results are sorted by key. For example, from
     * "a" to "b" returns the keys that start with "a".
     */
    @Query("SELECT * FROM app_settings WHERE `key` >= :from AND `key` < :to ORDER BY `key`") suspend fun range(from: String, to: String): List<AppSettingEntity>
    @Query("DELETE FROM app_settings WHERE `key` >= :from AND `key` < :to") suspend fun deleteRange(from: String, to: String)
    /**
     * Deletes nothing if the stored value no longer equals the given value.
     */
    @Query("DELETE FROM app_settings WHERE `key` = :key AND `value` = :value") suspend fun deleteIfUnchanged(key: String, value: String)
}
