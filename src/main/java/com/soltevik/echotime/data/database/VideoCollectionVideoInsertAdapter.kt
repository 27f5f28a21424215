/*
 * Inserts links between a collection id and a video key into video_collection_video through Room,
 * binding the three columns in the order listed.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.soltevik.echotime.data.entity.VideoCollectionVideoEntity

class VideoCollectionVideoInsertAdapter : EntityInsertAdapter<VideoCollectionVideoEntity>() {
    /**
     * OR IGNORE skips a link that conflicts with an existing row's key or unique index, so the
     * stored createdAt is kept instead of the insert failing.
     */
    override fun createQuery(): String = "INSERT OR IGNORE INTO `video_collection_video` (`collectionId`,`videoKey`,`createdAt`) VALUES (?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: VideoCollectionVideoEntity) {
        statement.bindLong(1, entity.collectionId)
        statement.bindText(2, entity.videoKey)
        statement.bindLong(3, entity.createdAt)
    }
}
