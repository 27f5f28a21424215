/*
 * Builds a fallback identity for a video from its size, duration and date taken. The identity is
 * used to move notes whose stored video key matches no current video onto a new key. Both
 * overloads call the three-value form, so stored notes and current videos are keyed the same way.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.VideoItem

object VideoNoteRules {
    const val TABLE_NAME: String = "video_note"
    const val EMPTY_NOTE_MESSAGE: String = "视频备注不能为空。"

    data class StoredVideoNoteIdentity(
        val videoKey: String,
        val size: Long,
        val durationMillis: Long?,
        val dateTaken: Long?,
    )

    fun stableIdentity(video: VideoItem): String? = stableIdentity(
        size = video.size,
        durationMillis = video.durationMillis,
        dateTaken = video.dateTaken,
    )

    fun stableIdentity(note: StoredVideoNoteIdentity): String? = stableIdentity(
        size = note.size,
        durationMillis = note.durationMillis,
        dateTaken = note.dateTaken,
    )

    /**
     * Example: size 2048, no duration and dateTaken 1000 give "2048||1000". The empty slot keeps
     * each value in a fixed position. Null is returned when size is zero or less, or when both
     * time values are missing, so such items are never paired.
     */
    fun stableIdentity(size: Long, durationMillis: Long?, dateTaken: Long?): String? {
        if (size <= 0L) return null
        if (durationMillis == null && dateTaken == null) return null
        return listOf(
            size.toString(),
            durationMillis?.toString().orEmpty(),
            dateTaken?.toString().orEmpty(),
        ).joinToString("|")
    }

    // Pairs orphaned note keys with unmatched current video keys when exactly one of each shares a stable identity.
    fun safeMigrationTargets(
        currentVideos: List<VideoItem>,
        storedNotes: List<StoredVideoNoteIdentity>,
    ): Map<String, String> {
        // Notes whose key still matches a current video are left out. So are videos that already
        // have a note. This way an existing note is never remapped, and a video that already has a
        // note is never a target.
        val currentKeys = currentVideos.mapTo(HashSet()) { it.videoKey }
        val storedKeys = storedNotes.mapTo(HashSet()) { it.videoKey }
        val storedByIdentity = storedNotes
            .filter { it.videoKey !in currentKeys }
            .mapNotNull { note -> stableIdentity(note)?.let { it to note } }
            .groupBy({ it.first }, { it.second })
        val currentByIdentity = currentVideos
            .filter { it.videoKey !in storedKeys }
            .mapNotNull { video -> stableIdentity(video)?.let { it to video } }
            .groupBy({ it.first }, { it.second })

        return storedByIdentity.mapNotNull { (identity, oldNotes) ->
            val matchingCurrent = currentByIdentity[identity].orEmpty()
            // An identity shared by two orphaned notes, or by two candidate videos, gives no pair.
            // Each entry in the result maps an old key to a new key.
            if (oldNotes.size == 1 && matchingCurrent.size == 1) {
                oldNotes.single().videoKey to matchingCurrent.single().videoKey
            } else {
                null
            }
        }.toMap()
    }
}
