/*
 * Inserts VideoNoteEntity rows into video_note through Room, silently skipping rows that conflict
 * with a uniqueness constraint. Room compiles the query from createQuery and calls bind for each
 * entity, filling the 15 placeholders in column order.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.soltevik.echotime.data.entity.VideoNoteEntity

class VideoNoteInsertAdapter : EntityInsertAdapter<VideoNoteEntity>() {
    /**
     * Unlike the photo adapters, this column list has no currentMediaStoreId, fileSize,
     * contentHash, width, height, exifDateTimeOriginal, missingSince or firstSeenAt, and it adds
     * durationMillis. Placeholder numbers here therefore do not line up with those in the photo
     * adapters.
     */
    override fun createQuery(): String = "INSERT OR IGNORE INTO `video_note` (`videoKey`,`volumeName`,`mediaStoreId`,`contentUri`,`displayName`,`dateTaken`,`dateModified`,`dateAdded`,`size`,`mimeType`,`durationMillis`,`noteText`,`createdAt`,`updatedAt`,`lastSeenAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: VideoNoteEntity) {
        statement.bindText(1, entity.videoKey)
        statement.bindText(2, entity.volumeName)
        statement.bindLong(3, entity.mediaStoreId)
        statement.bindText(4, entity.contentUri)
        statement.bindText(5, entity.displayName)
        val dateTaken = entity.dateTaken
        if (dateTaken == null) statement.bindNull(6) else statement.bindLong(6, dateTaken)
        val dateModified = entity.dateModified
        if (dateModified == null) statement.bindNull(7) else statement.bindLong(7, dateModified)
        val dateAdded = entity.dateAdded
        if (dateAdded == null) statement.bindNull(8) else statement.bindLong(8, dateAdded)
        statement.bindLong(9, entity.size)
        statement.bindText(10, entity.mimeType)
        val durationMillis = entity.durationMillis
        // An absent duration is stored as NULL rather than 0, so a missing value stays
        // distinguishable from a real zero.
        if (durationMillis == null) statement.bindNull(11) else statement.bindLong(11, durationMillis)
        statement.bindText(12, entity.noteText)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
        val lastSeenAt = entity.lastSeenAt
        if (lastSeenAt == null) statement.bindNull(15) else statement.bindLong(15, lastSeenAt)
    }
}
