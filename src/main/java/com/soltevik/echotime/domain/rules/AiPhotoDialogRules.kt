/*
 * Rebuilds a result dialog's target from the current photo list. It returns null when no photo
 * with the dialog's photoKey is still present, and the first match wins if keys repeat.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.ai.AiResult
import com.soltevik.echotime.domain.model.PhotoItem

object AiPhotoDialogRules {
    fun resolveResultTarget(
        dialogPhotoKey: String,
        capability: String,
        result: AiResult,
        photos: List<PhotoItem>,
    ): AiPhotoDialogTarget? {
        val photo = photos.firstOrNull { it.photoKey == dialogPhotoKey } ?: return null
        return AiPhotoDialogTarget(photo = photo, capability = capability, result = result)
    }
}
