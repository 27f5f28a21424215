/*
 * Bundles the photo, capability string and AI result that one result dialog shows.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.ai.AiResult
import com.soltevik.echotime.domain.model.PhotoItem

data class AiPhotoDialogTarget(
    val photo: PhotoItem,
    val capability: String,
    val result: AiResult,
)
