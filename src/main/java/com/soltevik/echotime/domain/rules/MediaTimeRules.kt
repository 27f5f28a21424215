/*
 * Converts raw MediaStore-style timestamps to epoch milliseconds and chooses display and sort
 * times for photos and videos. Each path ends in trustedMillis, which drops values before 2000 or
 * more than a day ahead. The best-time functions try candidate fields in a fixed order through
 * firstTrusted.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem

import java.time.LocalDate
import java.time.ZoneId

object MediaTimeRules {
    /**
     * Start of 1 January 2000 in the system default zone, worked out once when the object is first
     * used.
     */
    private val earliestTrustedMillis: Long =
        LocalDate.of(2000, 1, 1)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()

    /**
     * Values below this are read as seconds and scaled; 100_000_000_000 read as milliseconds falls
     * in early 1973.
     */
    private const val MILLIS_LIKE_THRESHOLD: Long = 100_000_000_000L
    private const val FUTURE_TOLERANCE_MILLIS: Long = 24L * 60L * 60L * 1000L

    fun normalizeMediaStoreMillisLike(
        rawValue: Long?,
        nowMillis: Long = System.currentTimeMillis()
    ): Long? {
        val value = rawValue ?: return null
        val normalized = when {
            // Zero and negative values skip scaling and then fail the trust check. Example:
            // 1_700_000_000 becomes 1_700_000_000_000.
            value in 1 until MILLIS_LIKE_THRESHOLD -> secondsToMillisSafely(value)
            else -> value
        }
        return trustedMillis(normalized, nowMillis)
    }

    fun normalizeMediaStoreSecondsLike(
        rawValue: Long?,
        nowMillis: Long = System.currentTimeMillis()
    ): Long? {
        val value = rawValue ?: return null
        val normalized = when {
            // Unlike the millis-like variant, zero and negative values go to secondsToMillisSafely
            // and come back null there.
            value >= MILLIS_LIKE_THRESHOLD -> value
            else -> secondsToMillisSafely(value)
        }
        return trustedMillis(normalized, nowMillis)
    }

    fun trustedMillis(
        millis: Long?,
        nowMillis: Long = System.currentTimeMillis()
    ): Long? {
        val value = millis ?: return null
        if (value < earliestTrustedMillis) return null
        // One day of tolerance is allowed past nowMillis.
        if (value > nowMillis + FUTURE_TOLERANCE_MILLIS) return null
        return value
    }

    fun bestPhotoDisplayTime(photo: PhotoItem): Long? {
        return firstTrusted(
            photo.exifDateTimeOriginal,
            photo.dateTaken,
            photo.dateAdded,
            photo.firstSeenAt,
            photo.dateModified
        )
    }

    /**
     * Sorting prefers date added over capture time, and the result is never null: with no trusted
     * field it uses a positive mediaStoreId, otherwise 0.
     */
    fun bestPhotoSortTime(photo: PhotoItem): Long {
        return firstTrusted(
            photo.dateAdded,
            photo.firstSeenAt,
            photo.exifDateTimeOriginal,
            photo.dateTaken,
            photo.dateModified
        ) ?: photo.mediaStoreId.takeIf { it > 0L } ?: 0L
    }

    fun bestVideoDisplayTime(video: VideoItem): Long? {
        return firstTrusted(
            video.dateTaken,
            video.dateAdded,
            video.dateModified
        )
    }

    fun bestVideoSortTime(video: VideoItem): Long {
        return firstTrusted(
            video.dateAdded,
            video.dateTaken,
            video.dateModified
        ) ?: video.mediaStoreId.takeIf { it > 0L } ?: 0L
    }

    private fun firstTrusted(vararg values: Long?): Long? {
        // Each candidate is checked against the current time, since no nowMillis is passed.
        return values.firstNotNullOfOrNull { trustedMillis(it) }
    }

    private fun secondsToMillisSafely(value: Long): Long? {
        // The upper bound keeps the multiplication by 1000 from overflowing Long.
        if (value <= 0L || value > Long.MAX_VALUE / 1_000L) return null
        return value * 1_000L
    }
}
