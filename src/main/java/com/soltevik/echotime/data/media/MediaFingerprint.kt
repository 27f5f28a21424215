/*
 * Holds the identifying traits of a media item: content hash, EXIF capture time and pixel size.
 * Any of them may be missing.
 */
package com.soltevik.echotime.data.media

data class MediaFingerprint(
    val contentHash: String?,
    val exifDateTimeOriginal: Long?,
    val width: Int?,
    val height: Int?
) {
    /**
     * True only when every field is absent; a blank hash counts as absent, so an instance with
     * hash "" and nulls elsewhere is empty too.
     */
    val isEmpty: Boolean
        get() = contentHash.isNullOrBlank() &&
            exifDateTimeOriginal == null &&
            width == null &&
            height == null

    companion object {
        fun empty(): MediaFingerprint = MediaFingerprint(
            contentHash = null,
            exifDateTimeOriginal = null,
            width = null,
            height = null
        )
    }
}
