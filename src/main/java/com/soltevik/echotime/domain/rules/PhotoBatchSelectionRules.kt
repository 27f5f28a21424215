/*
 * Narrows a photo list to unique, note-free photos.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.PhotoItem

object PhotoBatchSelectionRules {
    fun unnoted(photos: List<PhotoItem>): List<PhotoItem> {
        // Deduplication runs before filtering, so a blank-noted duplicate is dropped when the
        // first photo with its key has a note.
        return photos
            .asSequence()
            .distinctBy(PhotoItem::photoKey)
            .filter { photo -> photo.noteText.isBlank() }
            .toList()
    }
}
