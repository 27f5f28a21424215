/*
 * Prepares a photo through ai.prepareImage for photo.describe and wraps the outcome in a Result,
 * rethrowing cancellation so a cancelled caller still stops.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiPreparedImage
import com.soltevik.echotime.domain.model.PhotoItem
import java.util.concurrent.CancellationException

internal suspend fun PhotoBatchController.preparePhotoImage(photo: PhotoItem): Result<AiPreparedImage> = try {
    Result.success(ai.prepareImage(photo, "photo.describe"))
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}
