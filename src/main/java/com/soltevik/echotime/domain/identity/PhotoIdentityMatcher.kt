/*
 * Reconciles photos from a fresh media scan with stored note records, so each scanned photo keeps
 * the key and note of the record it corresponds to. Matching runs in three passes over a shrinking
 * pool: first the current volume-and-id key, then a content-hash fingerprint, then a size,
 * capture-time and dimension fingerprint for records without a hash. Each pass adds to shared
 * match sets and a scanned-key-to-record map, which later passes read. Every scanned photo then
 * becomes a display item and an entity to persist.
 */
package com.soltevik.echotime.domain.identity

import com.soltevik.echotime.data.entity.PhotoNoteEntity
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.photoKey

object PhotoIdentityMatcher {
    /**
     * Returns items and entities in scannedPhotos order; now sets lastSeenAt and fills creation
     * times for unmatched photos.
     */
    fun match(
        scannedPhotos: List<ScannedPhoto>,
        storedRecords: List<PhotoNoteEntity>,
        now: Long = System.currentTimeMillis()
    ): PhotoIdentityMatchResult {
        // Used after pass 1 to keep stored records whose current identity is still in the scan out
        // of the fingerprint passes, even when that identity was ambiguous.
        val currentKeys = scannedPhotos.map { it.currentPhotoKey }.toSet()
        // Only stored records whose current identity key is unique can be matched directly
        val storedByCurrentKey = storedRecords
            .groupBy { currentIdentityKey(it) }
            .filterValues { it.size == 1 }
            .mapValues { it.value.single() }

        val matchedStoredKeys = mutableSetOf<String>()
        val matchedScannedKeys = mutableSetOf<String>()
        val scannedToStored = LinkedHashMap<String, PhotoNoteEntity>()

        // Pass 1: match by current identity key, falling back to the stored photo key
        scannedPhotos.forEach { photo ->
            val existing = storedByCurrentKey[photo.currentPhotoKey]
                ?: storedRecords.firstOrNull { it.photoKey == photo.currentPhotoKey }
            if (existing != null) {
                matchedStoredKeys += existing.photoKey
                matchedScannedKeys += photo.currentPhotoKey
                scannedToStored[photo.currentPhotoKey] = existing
            }
        }

        // A record leaves the pool if it was matched or if its current identity still exists on
        // the device, so a photo present under its own id is never re-assigned by fingerprint.
        val unmatchedStored = storedRecords.filterNot { entity ->
            entity.photoKey in matchedStoredKeys || currentIdentityKey(entity) in currentKeys
        }
        val unmatchedScanned = scannedPhotos.filterNot { it.currentPhotoKey in matchedScannedKeys }

        val unmatchedStoredByHash = unmatchedStored.groupBy { it.fingerprintKey() }
        val unmatchedScanByHash = unmatchedScanned.groupBy { it.fingerprintKey() }

        // Pass 2: match by content fingerprint when it is unique on both sides
        unmatchedScanned.forEach { photo ->
            val key = photo.fingerprintKey()
            val candidates = unmatchedStoredByHash[key].orEmpty()
            val source = unmatchedScanByHash[key].orEmpty()
            // A null key, from a blank hash or non-positive size, never matches, and a fingerprint
            // shared by two scanned photos or two stored records is skipped.
            if (key != null && candidates.size == 1 && source.size == 1) {
                val existing = candidates.single()
                matchedStoredKeys += existing.photoKey
                matchedScannedKeys += photo.currentPhotoKey
                scannedToStored[photo.currentPhotoKey] = existing
            }
        }

        val stillUnmatchedStored = unmatchedStored.filterNot { it.photoKey in matchedStoredKeys }
        val stillUnmatchedScanned = scannedPhotos.filterNot { it.currentPhotoKey in matchedScannedKeys }
        // Pass 3: records without a content hash are matched by size, capture time and dimensions
        val legacyStoredByKey = stillUnmatchedStored
            .filter { it.contentHash.isNullOrBlank() }
            .groupBy { it.legacyFingerprintKey() }
        val legacyScanByKey = stillUnmatchedScanned.groupBy { it.legacyFingerprintKey() }
        stillUnmatchedScanned.forEach { photo ->
            val key = photo.legacyFingerprintKey()
            val candidates = legacyStoredByKey[key].orEmpty()
            val source = legacyScanByKey[key].orEmpty()
            // Same uniqueness rule as pass 2, applied to hashless stored records and all remaining
            // scanned photos.
            if (key != null && candidates.size == 1 && source.size == 1) {
                val existing = candidates.single()
                matchedStoredKeys += existing.photoKey
                matchedScannedKeys += photo.currentPhotoKey
                scannedToStored[photo.currentPhotoKey] = existing
            }
        }

        val items = ArrayList<PhotoItem>(scannedPhotos.size)
        val entities = ArrayList<PhotoNoteEntity>(scannedPhotos.size)

        // Each scanned photo yields exactly one item and one entity, and stored records left
        // unmatched produce no output.
        scannedPhotos.forEach { photo ->
            val existing = scannedToStored[photo.currentPhotoKey]
            // Reusing the stored photoKey keeps the note attached when the media id changed;
            // unmatched photos start under their current key.
            val stableKey = existing?.photoKey ?: photo.currentPhotoKey
            val entity = photo.toEntity(
                stableKey = stableKey,
                existing = existing,
                now = now
            )
            items += photo.toPhotoItem(
                stableKey = stableKey,
                existing = existing,
                now = now
            )
            entities += entity
        }

        return PhotoIdentityMatchResult(
            photos = items,
            entities = entities
        )
    }

    /**
     * A null or 0 currentMediaStoreId falls back to mediaStoreId, e.g. current 0 and original 57
     * give the key for id 57.
     */
    private fun currentIdentityKey(entity: PhotoNoteEntity): String =
        photoKey(entity.volumeName, entity.currentMediaStoreId?.takeIf { it > 0 } ?: entity.mediaStoreId)

    /**
     * fileSize is used when positive, otherwise the older size field, so records without fileSize
     * can still fingerprint.
     */
    private fun PhotoNoteEntity.fingerprintKey(): String? = fingerprintKey(
        hash = contentHash,
        size = fileSize?.takeIf { it > 0 } ?: size,
        exifTime = exifDateTimeOriginal
    )

    private fun ScannedPhoto.fingerprintKey(): String? = fingerprintKey(
        hash = contentHash,
        size = fileSize,
        exifTime = exifDateTimeOriginal
    )

    private fun PhotoNoteEntity.legacyFingerprintKey(): String? = legacyFingerprintKey(
        size = fileSize?.takeIf { it > 0 } ?: size,
        captureTime = exifDateTimeOriginal ?: dateTaken,
        width = width,
        height = height
    )

    private fun ScannedPhoto.legacyFingerprintKey(): String? = legacyFingerprintKey(
        size = fileSize,
        captureTime = exifDateTimeOriginal ?: dateTaken,
        width = width,
        height = height
    )

    /**
     * Hash abc and size 2048 give weak:abc:2048 without an EXIF time and strong:abc:2048:1000 with
     * time 1000, so the two forms never compare equal.
     */
    private fun fingerprintKey(hash: String?, size: Long, exifTime: Long?): String? {
        if (hash.isNullOrBlank() || size <= 0) return null
        return if (exifTime != null) {
            "strong:$hash:$size:$exifTime"
        } else {
            "weak:$hash:$size"
        }
    }

    private fun legacyFingerprintKey(size: Long, captureTime: Long?, width: Int?, height: Int?): String? {
        if (size <= 0 || captureTime == null) return null
        // A null width or height becomes -1, so a photo with no height only matches another with
        // no height.
        return "legacy:$size:$captureTime:${width ?: -1}:${height ?: -1}"
    }

    /**
     * Display fields come from the scan, while dateAdded, firstSeenAt and noteText are inherited
     * from the matched record; firstSeenAt falls back to createdAt, then now.
     */
    private fun ScannedPhoto.toPhotoItem(
        stableKey: String,
        existing: PhotoNoteEntity?,
        now: Long
    ): PhotoItem = PhotoItem(
        photoKey = stableKey,
        volumeName = volumeName,
        mediaStoreId = mediaStoreId,
        contentUri = contentUri,
        displayName = displayName,
        dateTaken = dateTaken,
        dateModified = dateModified,
        dateAdded = existing?.dateAdded ?: dateAdded,
        firstSeenAt = existing?.firstSeenAt ?: existing?.createdAt ?: now,
        size = fileSize,
        mimeType = mimeType,
        bucketId = bucketId,
        bucketName = bucketName,
        noteText = existing?.noteText.orEmpty(),
        contentHash = contentHash,
        exifDateTimeOriginal = exifDateTimeOriginal,
        width = width,
        height = height
    )

    /**
     * mediaStoreId keeps the record's first id and currentMediaStoreId takes the scanned one,
     * which currentIdentityKey reads on the next run; lastSeenAt becomes now and missingSince is
     * cleared because the photo was just seen.
     */
    private fun ScannedPhoto.toEntity(
        stableKey: String,
        existing: PhotoNoteEntity?,
        now: Long
    ): PhotoNoteEntity = PhotoNoteEntity(
        photoKey = stableKey,
        volumeName = volumeName,
        mediaStoreId = existing?.mediaStoreId ?: mediaStoreId,
        currentMediaStoreId = mediaStoreId,
        contentUri = contentUri,
        displayName = displayName,
        dateTaken = dateTaken,
        dateModified = dateModified,
        dateAdded = existing?.dateAdded ?: dateAdded,
        size = fileSize,
        fileSize = fileSize,
        contentHash = contentHash,
        exifDateTimeOriginal = exifDateTimeOriginal,
        width = width,
        height = height,
        mimeType = mimeType,
        noteText = existing?.noteText.orEmpty(),
        createdAt = existing?.createdAt ?: now,
        updatedAt = existing?.updatedAt ?: now,
        lastSeenAt = now,
        missingSince = null,
        firstSeenAt = existing?.firstSeenAt ?: existing?.createdAt ?: now
    )
}
