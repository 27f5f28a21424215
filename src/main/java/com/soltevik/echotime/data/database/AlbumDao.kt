/*
 * Room access to the album table: insert, list all albums with the most recently updated first,
 * look one up by id, count albums that share a name, delete, and rename. Every call is a suspend
 * function.
 */
package com.soltevik.echotime.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.soltevik.echotime.data.entity.AlbumEntity

@Dao interface AlbumDao {
    /**
     * With ABORT, an insert that conflicts fails with an exception instead of replacing the row.
     * The returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insert(entity: AlbumEntity): Long
    @Query("SELECT * FROM album ORDER BY updatedAt DESC") suspend fun getAll(): List<AlbumEntity>
    /**
     * Returns null when no album has this id.
     */
    @Query("SELECT * FROM album WHERE id = :albumId") suspend fun get(albumId: Long): AlbumEntity?
    @Query("SELECT COUNT(*) FROM album WHERE name = :albumName") suspend fun countByName(albumName: String): Int
    @Query("DELETE FROM album WHERE id = :albumId") suspend fun delete(albumId: Long)
    /**
     * Returns the number of albums changed: 0 when no album has this id.
     */
    @Query("UPDATE album SET albumName = :albumName, updatedAt = :updatedAt WHERE albumId = :albumId") suspend fun rename(albumId: Long, albumName: String, updatedAt: Long): Int
}
