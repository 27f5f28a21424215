package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.PhotoListRules

// Note text falls back from the override to the draft, then the photo's note, then the original note.
internal fun batchResultLabel(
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
    (noteOverride ?: draft.ifBlank { photo?.noteText ?: originalNote }).let { note ->
        photo?.let { PhotoListRules.accessibilityLabel(number, it.copy(noteText = note), null, speech) }
            ?: listOf("\u56fe\u7247$number", note).filter { it.isNotBlank() }.joinToString("\uff0c")
    },
    photoBatchItemStatus(state, running),
    error,
).filter { it.isNotBlank() }.joinToString("\uff0c")
