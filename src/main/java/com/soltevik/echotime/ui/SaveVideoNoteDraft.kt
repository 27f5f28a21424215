/*
 * Persists a video's note text, either as given or merged onto the note already stored.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules

internal suspend fun EchoTimeViewModel.saveVideoNoteDraft(append: Boolean, video: VideoItem, text: String) {
    val nextText = if (append) {
        // A missing stored note counts as empty text before merging.
        AiPhotoRules.saveEditableNoteDraft(database.videoNoteDao().get(video.videoKey)?.noteText.orEmpty(), text, replace = false)
    } else {
        text
    }
    videoNoteRepository.saveNote(video, nextText)
}
