/*
 * Exposes saveUserNote as a suspend function reference that takes a PhotoItem, a String and a
 * Boolean and returns a String.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.PhotoItem

internal fun PhotoBatchController.saveUserNoteReference(): suspend (
    PhotoItem,
    String,
    Boolean,
) -> String =
    ::saveUserNote
