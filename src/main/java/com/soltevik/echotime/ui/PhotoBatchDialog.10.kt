package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.PhotoListRules

// Note text falls back from the override to the draft, then the photo's note, then the original note.
private fun batchResultLabel(
    number: Int,
    state: String,
    running: Boolean,
    draft: String,
    error: String,
    photo: PhotoItem?,
    speech: MediaSpeechSettings,
    originalNote: String,
    noteOverride: String?,
): String = listOf(
    PhotoListRules.accessibilityLabel(
        number,
        photo,
        speech,
        noteOverride ?: draft.ifBlank { photo?.noteText ?: originalNote },
    ),
    photoBatchItemStatus(state, running),
    error,
).filter { it.isNotBlank() }.joinToString("\uff0c")
