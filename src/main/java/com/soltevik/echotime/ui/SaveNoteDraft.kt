/*
 * Persists a photo's note text, either as given or merged onto the note already stored.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules

internal suspend fun EchoTimeViewModel.saveNoteDraft(append: Boolean, photo: PhotoItem, text: String) {
    val nextText = if (append) {
        // A missing stored note counts as empty text before merging.
        AiPhotoRules.saveEditableNoteDraft(database.photoNoteDao().get(photo.photoKey)?.noteText.orEmpty(), text, replace = false)
    } else {
        text
    }
    photoNoteRepository.saveNote(photo, nextText)
}
