/*
 * Writes PhotoNoteEntity rows into photo_note through Room, overwriting any row that clashes with
 * a uniqueness constraint. Its column list and binding match the ignore adapter field for field,
 * so the two differ only in how they handle a conflict. A schema change must be made in both. Room
 * calls createQuery for the SQL and then bind once per entity before each execution.
 */
package com.soltevik.echotime.data.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.soltevik.echotime.data.entity.PhotoNoteEntity

class PhotoNoteReplaceInsertAdapter : EntityInsertAdapter<PhotoNoteEntity>() {
    /**
     * With OR REPLACE, SQLite deletes each existing row that conflicts with the new one and then
     * inserts it. All 22 columns, including createdAt and firstSeenAt, are therefore rewritten
     * from the entity rather than merged with the old values.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `photo_note` (`photoKey`,`volumeName`,`mediaStoreId`,`currentMediaStoreId`,`contentUri`,`displayName`,`dateTaken`,`dateModified`,`dateAdded`,`size`,`fileSize`,`contentHash`,`exifDateTimeOriginal`,`width`,`height`,`mimeType`,`noteText`,`createdAt`,`updatedAt`,`lastSeenAt`,`missingSince`,`firstSeenAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Placeholders are numbered from 1 in the order of the column list, so index 12 must stay
     * contentHash and index 22 firstSeenAt. Moving a column without renumbering stores values in
     * the wrong fields.
     */
    override fun bind(statement: SQLiteStatement, entity: PhotoNoteEntity) {
        statement.bindText(1, entity.photoKey)
        statement.bindText(2, entity.volumeName)
        statement.bindLong(3, entity.mediaStoreId)
        statement.bindLong(4, entity.currentMediaStoreId)
        statement.bindText(5, entity.contentUri)
        statement.bindText(6, entity.displayName)
        val dateTaken = entity.dateTaken
        if (dateTaken == null) statement.bindNull(7) else statement.bindLong(7, dateTaken)
        val dateModified = entity.dateModified
        if (dateModified == null) statement.bindNull(8) else statement.bindLong(8, dateModified)
        val dateAdded = entity.dateAdded
        if (dateAdded == null) statement.bindNull(9) else statement.bindLong(9, dateAdded)
        statement.bindLong(10, entity.size)
        statement.bindLong(11, entity.fileSize)
        val contentHash = entity.contentHash
        // contentHash is the only nullable text field here; it is bound with bindText when present
        // and as NULL otherwise.
        if (contentHash == null) statement.bindNull(12) else statement.bindText(12, contentHash)
        val exifDateTimeOriginal = entity.exifDateTimeOriginal
        if (exifDateTimeOriginal == null) statement.bindNull(13) else statement.bindLong(13, exifDateTimeOriginal)
        val width = entity.width
        if (width == null) statement.bindNull(14) else statement.bindLong(14, width.toLong())
        val height = entity.height
        if (height == null) statement.bindNull(15) else statement.bindLong(15, height.toLong())
        statement.bindText(16, entity.mimeType)
        statement.bindText(17, entity.noteText)
        statement.bindLong(18, entity.createdAt)
        statement.bindLong(19, entity.updatedAt)
        val lastSeenAt = entity.lastSeenAt
        if (lastSeenAt == null) statement.bindNull(20) else statement.bindLong(20, lastSeenAt)
        val missingSince = entity.missingSince
        if (missingSince == null) statement.bindNull(21) else statement.bindLong(21, missingSince)
        val firstSeenAt = entity.firstSeenAt
        if (firstSeenAt == null) statement.bindNull(22) else statement.bindLong(22, firstSeenAt)
    }
}
