/*
 * Keeps per-video notes in a VideoNoteDao, keyed by video key. attachNotesAndMigrateIfSafe reads
 * every stored note and asks VideoNoteRules which old keys map to current videos. It moves those
 * notes to the new keys, then returns the videos with their note text filled in. saveNote writes
 * one note and deleteNotes removes notes by key.
 */
package com.soltevik.echotime.data.repository

import com.soltevik.echotime.data.database.VideoNoteDao
import com.soltevik.echotime.data.entity.VideoNoteEntity
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.VideoNoteRules

class VideoNoteRepository(private val dao: VideoNoteDao) {
    suspend fun all(): List<VideoNoteEntity> = dao.getAll()
    /**
     * If two rows share a videoKey, associateBy keeps the last one.
     */
    suspend fun noteMap(): Map<String, VideoNoteEntity> = dao.getAll().associateBy { it.videoKey }

    suspend fun attachNotesAndMigrateIfSafe(
        videos: List<VideoItem>,
        onMigrations: suspend (Map<String, String>) -> Unit = {},
    ): List<VideoItem> {
        // An empty list returns at once, with no DAO read and no migration callback.
        if (videos.isEmpty()) return videos

        val stored = dao.getAll()
        // This map is mutable so that migrated notes replace their old entries and the lookup at
        // the end finds them under the new key.
        val notesByOldKey = stored.associateBy { it.videoKey }.toMutableMap()
        // Maps old note keys to the keys of current videos they safely belong to
        val migrations = VideoNoteRules.safeMigrationTargets(
            currentVideos = videos,
            storedNotes = stored.map {
                VideoNoteRules.StoredVideoNoteIdentity(
                    videoKey = it.videoKey,
                    size = it.size,
                    durationMillis = it.durationMillis,
                    dateTaken = it.dateTaken,
                )
            },
        )

        if (migrations.isNotEmpty()) {
            val videoByKey = videos.associateBy { it.videoKey }
            migrations.forEach { (oldKey, newKey) ->
                val note = notesByOldKey[oldKey] ?: return@forEach
                val video = videoByKey[newKey] ?: return@forEach
                val migrated = note.copy(
                    videoKey = video.videoKey,
                    volumeName = video.volumeName,
                    mediaStoreId = video.mediaStoreId,
                    contentUri = video.contentUri,
                    displayName = video.displayName,
                    dateTaken = video.dateTaken,
                    dateModified = video.dateModified,
                    dateAdded = video.dateAdded,
                    size = video.size,
                    mimeType = video.mimeType,
                    durationMillis = video.durationMillis,
                    lastSeenAt = System.currentTimeMillis(),
                )
                // The row under the new key is written before the old key is deleted.
                dao.upsert(migrated)
                dao.deleteAll(listOf(oldKey))
                notesByOldKey.remove(oldKey)
                notesByOldKey[newKey] = migrated
            }
            // The callback receives the whole migration map, including any pairs skipped above.
            onMigrations(migrations)
        }

        // Videos with no stored note get an empty string as their note text.
        return videos.map { video ->
            video.copy(noteText = notesByOldKey[video.videoKey]?.noteText.orEmpty())
        }
    }

    suspend fun saveNote(video: VideoItem, text: String) {
        // Trimmed text is stored even when it ends up empty, so a blank note still keeps its row.
        val clean = text.trim()
        val now = System.currentTimeMillis()
        // createdAt is taken from the existing row when there is one, so it keeps the first save
        // time across edits.
        dao.upsert(
            VideoNoteEntity(
                videoKey = video.videoKey,
                volumeName = video.volumeName,
                mediaStoreId = video.mediaStoreId,
                contentUri = video.contentUri,
                displayName = video.displayName,
                dateTaken = video.dateTaken,
                dateModified = video.dateModified,
                dateAdded = video.dateAdded,
                size = video.size,
                mimeType = video.mimeType,
                durationMillis = video.durationMillis,
                noteText = clean,
                createdAt = dao.get(video.videoKey)?.createdAt ?: now,
                updatedAt = now,
                lastSeenAt = now,
            ),
        )
    }

    suspend fun deleteNotes(videoKeys: List<String>) {
        // Duplicate keys are dropped before the call, and an empty list makes no DAO call.
        if (videoKeys.isNotEmpty()) dao.deleteAll(videoKeys.distinct())
    }
}
