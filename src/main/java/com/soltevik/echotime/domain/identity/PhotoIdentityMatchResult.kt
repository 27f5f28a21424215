package com.soltevik.echotime.domain.identity

import com.soltevik.echotime.data.entity.PhotoNoteEntity
import com.soltevik.echotime.domain.model.PhotoItem

/**
 * One photo and one entity per scanned photo, both in scan order.
 */
data class PhotoIdentityMatchResult(
    val photos: List<PhotoItem>,
    val entities: List<PhotoNoteEntity>
)
