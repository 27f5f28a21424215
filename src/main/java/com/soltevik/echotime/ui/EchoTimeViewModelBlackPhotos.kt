package com.soltevik.echotime.ui

import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.domain.model.PhotoItem
import kotlinx.coroutines.launch

/**
 * Stores the note of one photo as given (the black-photo detail has already merged the draft) and
 * refreshes the list.
 */
fun EchoTimeViewModel.saveNote(photo: PhotoItem, text: String) {
    viewModelScope.launch {
        saveNoteDraft(append = false, photo = photo, text = text)
        refreshState()
        postMessage("备注已保存")
    }
}
