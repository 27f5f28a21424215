/*
 * Room access to the album_photo link rows, each joining an album id to a photo key. Photo keys
 * can be read per album, and links can be removed from one album or from every album.
 */
package com.soltevik.echotime.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.soltevik.echotime.data.entity.AlbumPhotoEntity

@Dao interface AlbumPhotoDao {
    /**
     * With IGNORE, rows that conflict are skipped, and the other rows are still inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertAll(entities: List<AlbumPhotoEntity>): List<Long>
    @Query("SELECT * FROM album_photo") suspend fun getAll(): List<AlbumPhotoEntity>
    @Query("SELECT photoKey FROM album_photo WHERE albumId = :albumId") suspend fun getPhotoKeys(albumId: Long): List<String>
    @Query("DELETE FROM album_photo WHERE albumId = :albumId AND photoKey IN (:photoKeys)") suspend fun removeFromAlbum(albumId: Long, photoKeys: List<String>)
    /**
     * Removes the given keys from every album, for example when those photos no longer belong in
     * any album.
     */
    @Query("DELETE FROM album_photo WHERE photoKey IN (:photoKeys)") suspend fun removePhotoKeysFromAllAlbums(photoKeys: List<String>)
}
