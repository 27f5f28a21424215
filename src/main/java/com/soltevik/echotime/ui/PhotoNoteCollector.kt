/*
 * Merges each emitted list of notes into the photos in state and then copies the stored list into
 * batchRuntime. A photo with no matching note gets an empty note.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.database.PhotoNoteText
import com.soltevik.echotime.domain.model.PhotoItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PhotoNoteCollector(private val viewModel: EchoTimeViewModel) :
    FlowCollector<List<PhotoNoteText>> {
    override suspend fun emit(notes: List<PhotoNoteText>) {
        val noteByKey = notes.associate { note -> note.photoKey to note.noteText }
        viewModel._state.update { current ->
            val nextAllPhotos = current.allPhotos
                .map { photo: PhotoItem ->
                    val noteText = noteByKey[photo.photoKey].orEmpty()
                    // Keeping unchanged photos as they are lets the mapped list equal the old one,
                    // so the update can return current without copying.
                    if (photo.noteText == noteText) photo else photo.copy(noteText = noteText)
                }
                .takeIf { photos -> photos != current.allPhotos }
                ?: return@update current
            current.copy(allPhotos = nextAllPhotos)
        }
        // Reads the list back after the update, so batchRuntime gets whichever list was stored.
        viewModel.batchRuntime.photos = viewModel._state.value.allPhotos
    }
}
