/*
 * Reads stored photo notes and writes notes and photo metadata through the DAO, keyed by photoKey.
 * saveNote merges an incoming PhotoItem with any stored row, so identity and first-seen fields
 * survive later edits. The bulk methods pass lists straight to the DAO and skip empty lists.
 */
package com.soltevik.echotime.data.repository

import com.soltevik.echotime.data.database.PhotoNoteDao
import com.soltevik.echotime.data.entity.PhotoNoteEntity
import com.soltevik.echotime.data.media.PhotoFingerprintUpdate
import com.soltevik.echotime.domain.model.PhotoItem

class PhotoNoteRepository(
    private val dao: PhotoNoteDao
) {
    suspend fun all(): List<PhotoNoteEntity> = dao.getAll()

    /**
     * If two rows share a photoKey, associateBy keeps the last one in the list.
     */
    suspend fun noteMap(): Map<String, PhotoNoteEntity> =
        dao.getAll().associateBy { it.photoKey }

    suspend fun saveNote(photo: PhotoItem, text: String) {
        val cleaned = text.trim()
        val now = System.currentTimeMillis()
        // The stored row is read first so the merge below keeps its original mediaStoreId,
        // createdAt and firstSeenAt, and falls back to its hash, EXIF date and dimensions when the
        // photo lacks them.
        val existing = dao.get(photo.photoKey)
        // Saving marks the photo as seen now and clears missingSince. firstSeenAt prefers the
        // stored value, then the photo's own value, then now.
        dao.upsert(
            PhotoNoteEntity(
                photoKey = photo.photoKey,
                volumeName = photo.volumeName,
                currentMediaStoreId = photo.mediaStoreId,
                mediaStoreId = existing?.mediaStoreId ?: photo.mediaStoreId,
                contentUri = photo.contentUri,
                displayName = photo.displayName,
                dateTaken = photo.dateTaken,
                dateModified = photo.dateModified,
                dateAdded = photo.dateAdded,
                fileSize = photo.size,
                size = photo.size,
                contentHash = photo.contentHash ?: existing?.contentHash,
                exifDateTimeOriginal = photo.exifDateTimeOriginal ?: existing?.exifDateTimeOriginal,
                width = photo.width ?: existing?.width,
                height = photo.height ?: existing?.height,
                mimeType = photo.mimeType,
                noteText = cleaned,
                createdAt = existing?.createdAt ?: now,
                updatedAt = now,
                lastSeenAt = now,
                missingSince = null,
                firstSeenAt = existing?.firstSeenAt ?: photo.firstSeenAt ?: now
            )
        )
    }

    suspend fun upsertMetadata(entities: List<PhotoNoteEntity>) {
        if (entities.isNotEmpty()) dao.upsertAll(entities)
    }

    /**
     * distinct drops repeated keys, so ["a","a","b"] reaches the DAO as ["a","b"].
     */
    suspend fun deleteNotes(photoKeys: List<String>) {
        if (photoKeys.isNotEmpty()) dao.deleteAll(photoKeys.distinct())
    }

    suspend fun updateFingerprintMetadata(updates: List<PhotoFingerprintUpdate>) {
        // Each update is a separate DAO call, so the list is applied row by row rather than as one
        // batch.
        updates.forEach { update ->
            dao.updateFingerprintMetadata(
                photoKey = update.photoKey,
                currentMediaStoreId = update.currentMediaStoreId,
                fileSize = update.fileSize,
                contentHash = update.contentHash,
                exifDateTimeOriginal = update.exifDateTimeOriginal,
                width = update.width,
                height = update.height,
                lastSeenAt = update.lastSeenAt
            )
        }
    }
}
