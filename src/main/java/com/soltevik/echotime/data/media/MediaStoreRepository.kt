/*
 * Scans the device's MediaStore for images and videos, turns the rows into domain objects, and
 * probes content URIs to tell whether stored media still exist. loadImages queries the image
 * collection and looks up each row's stored record by its current volume and id key. It reuses
 * that record's cached fingerprint or reads a new one, then hands all scanned photos and stored
 * records to PhotoIdentityMatcher. loadVideos queries the video collection first and, when
 * VideoQueryRules calls for it, falls back to the Files collection filtered to video. The
 * availability and missing-key methods share one file-descriptor probe, and every public method
 * switches to Dispatchers.IO.
 */
package com.soltevik.echotime.data.media

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.soltevik.echotime.data.entity.PhotoNoteEntity
import com.soltevik.echotime.data.entity.VideoNoteEntity
import com.soltevik.echotime.domain.identity.PhotoIdentityMatchResult
import com.soltevik.echotime.domain.identity.PhotoIdentityMatcher
import com.soltevik.echotime.domain.identity.ScannedPhoto
import com.soltevik.echotime.domain.model.PhotoAvailability
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.model.photoKey
import com.soltevik.echotime.domain.model.videoKey
import com.soltevik.echotime.domain.rules.MediaTimeRules
import com.soltevik.echotime.domain.rules.PhotoFingerprintRules
import com.soltevik.echotime.domain.rules.VideoQueryRules
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only a Context; each call gets the ContentResolver anew, and the image methods each build
 * their own MediaFingerprintReader, so no state carries from one call to the next.
 */
class MediaStoreRepository(
    private val context: Context
) {
    /**
     * Returns whatever PhotoIdentityMatcher.match makes of the scanned rows and the stored
     * records; if the query returns a null cursor, the matcher receives an empty scan list.
     */
    suspend fun loadImages(storedRecords: List<PhotoNoteEntity>): PhotoIdentityMatchResult = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val fingerprintReader = MediaFingerprintReader(resolver)

        // Indexes stored records by the key they occupy now: currentMediaStoreId when positive,
        // else the original mediaStoreId. Keys claimed by two or more records are dropped, so an
        // ambiguous key never supplies a cached fingerprint; e.g. one record with ids (5, current
        // 12) and another with (12, current 0) on the same volume both land on photoKey(volume,
        // 12), and neither is reused.
        val storedRecordsByCurrentKey = storedRecords
            .groupBy { record -> photoKey(record.volumeName, record.currentMediaStoreId.takeIf { it > 0L } ?: record.mediaStoreId) }
            .filterValues { it.size == 1 }
            .mapValues { (_, records) -> records.single() }
        // Each record's own photoKey, including records dropped above as duplicates, so a row can
        // still count as already known when the index above has no entry for it.
        val storedKeys = storedRecords.map { record -> record.photoKey }.toSet()

        // From Q on, the external volume name is queried so rows from all external volumes come
        // back; earlier versions use the fixed external URI.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val projection = buildList {
            add(MediaStore.Images.Media._ID)
            add(MediaStore.Images.Media.DISPLAY_NAME)
            add(MediaStore.Images.Media.DATE_TAKEN)
            add(MediaStore.Images.Media.DATE_MODIFIED)
            add(MediaStore.Images.Media.DATE_ADDED)
            add(MediaStore.Images.Media.SIZE)
            add(MediaStore.Images.Media.MIME_TYPE)
            add(MediaStore.Images.Media.WIDTH)
            add(MediaStore.Images.Media.HEIGHT)
            add(MediaStore.Images.Media.BUCKET_ID)
            add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // The VOLUME_NAME column exists only from Q, so asking for it earlier would make the
            // query fail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.VOLUME_NAME)
            }
        }.toTypedArray()

        val scannedPhotos = mutableListOf<ScannedPhoto>()

        // No selection or sort order is given, so every image row is visited in the provider's
        // order; a null cursor skips the loop entirely.
        resolver.query(collection, projection, null, null, null)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
            val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)
            val bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val bucketDisplayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // getColumnIndex rather than getColumnIndexOrThrow, so an absent column yields -1 and
            // each row falls back to the external volume name.
            val volumeColumn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cursor.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME)
            } else {
                -1
            }

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val volumeName = if (volumeColumn >= 0) cursor.getString(volumeColumn) ?: MediaStore.VOLUME_EXTERNAL else MediaStore.VOLUME_EXTERNAL
                val currentKey = photoKey(volumeName, id)
                // The per-row URI is built on that row's own volume, so images on secondary
                // volumes resolve to the right collection.
                val contentUri = ContentUris.withAppendedId(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStore.Images.Media.getContentUri(volumeName)
                    } else {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    },
                    id
                )
                // The raw size is used as is: unlike the nullable readers below, 0 stays 0 and
                // feeds the size comparison and ScannedPhoto directly.
                val fileSize = cursor.getLong(sizeColumn)

                val fingerprint = run {
                    val storedForId = storedRecordsByCurrentKey[currentKey]
                    // Reuse the stored fingerprint while the record still points at the same file.
                    val reusableStored = storedForId.takeIf { record ->
                        record != null &&
                            record.contentHash != null &&
                            record.fileSize == fileSize &&
                            record.currentMediaStoreId == id
                    }
                    // A record is reused only when it has a hash, the same size, and a
                    // currentMediaStoreId equal to this row's id. A record found only through the
                    // mediaStoreId fallback has a non-positive currentMediaStoreId, so it is not
                    // reused for a positive row id and goes to the branch below.
                    if (reusableStored != null) {
                        MediaFingerprint(
                            contentHash = reusableStored.contentHash,
                            exifDateTimeOriginal = reusableStored.exifDateTimeOriginal,
                            width = reusableStored.width,
                            height = reusableStored.height
                        )
                    } else {
                        // A row counts as known if either index holds its key; that flag and the
                        // stored-record count go to PhotoFingerprintRules, which decides whether
                        // this row's file is read now.
                        val hasExistingStoredRecord = storedForId != null || currentKey in storedKeys
                        if (PhotoFingerprintRules.shouldReadFingerprintDuringScan(storedRecords.size, false, hasExistingStoredRecord)) {
                            fingerprintReader.read(contentUri)
                        } else {
                            // Rows that are skipped carry no hash; a stored record with a blank
                            // hash and a positive size is the case
                            // backfillMissingImageFingerprints handles.
                            MediaFingerprint.empty()
                        }
                    }
                }

                // Fingerprint dimensions take precedence, and the cursor's WIDTH and HEIGHT are
                // used only when the fingerprint lacks them, with non-positive cursor values
                // becoming null. DATE_TAKEN is normalized as milliseconds-like and the other two
                // dates as seconds-like.
                scannedPhotos += ScannedPhoto(
                    currentPhotoKey = currentKey,
                    volumeName = volumeName,
                    mediaStoreId = id,
                    contentUri = contentUri.toString(),
                    displayName = cursor.getString(displayNameColumn).orEmpty(),
                    dateTaken = MediaTimeRules.normalizeMediaStoreMillisLike(cursor.getNullableLong(dateTakenColumn)),
                    dateModified = MediaTimeRules.normalizeMediaStoreSecondsLike(cursor.getNullableLong(dateModifiedColumn)),
                    dateAdded = MediaTimeRules.normalizeMediaStoreSecondsLike(cursor.getNullableLong(dateAddedColumn)),
                    fileSize = fileSize,
                    contentHash = fingerprint.contentHash,
                    exifDateTimeOriginal = fingerprint.exifDateTimeOriginal,
                    width = fingerprint.width ?: cursor.getNullableInt(widthColumn),
                    height = fingerprint.height ?: cursor.getNullableInt(heightColumn),
                    mimeType = cursor.getString(mimeTypeColumn) ?: "image/*",
                    bucketId = cursor.getString(bucketIdColumn) ?: "unknown",
                    bucketName = cursor.getString(bucketDisplayNameColumn).orEmpty().ifBlank { "其他图片目录" }
                )
            }
        }

        // The matcher receives the full stored list, including duplicate-key records excluded from
        // the reuse index, so identity matching still sees every record.
        PhotoIdentityMatcher.match(scannedPhotos, storedRecords)
    }

    /**
     * Reads a fingerprint only for records with a blank hash and a positive size. Records whose
     * read comes back empty are left out, so the result can be shorter than the input; e.g. three
     * records, one already hashed and one unreadable, give at most one update.
     */
    suspend fun backfillMissingImageFingerprints(records: List<PhotoNoteEntity>): List<PhotoFingerprintUpdate> = withContext(Dispatchers.IO) {
        val fingerprintReader = MediaFingerprintReader(context.contentResolver)
        records.mapNotNull { record ->
            if (record.contentHash.isNullOrBlank() && record.fileSize > 0L) {
                /**
                 * The stored contentUri is parsed as is; if it no longer resolves, the reader's
                 * result decides, via isEmpty, whether an update is produced.
                 */
                val fingerprint = fingerprintReader.read(Uri.parse(record.contentUri))
                if (!fingerprint.isEmpty) {
                    PhotoFingerprintUpdate(
                        photoKey = record.photoKey,
                        currentMediaStoreId = record.currentMediaStoreId,
                        fileSize = record.fileSize,
                        contentHash = fingerprint.contentHash,
                        exifDateTimeOriginal = fingerprint.exifDateTimeOriginal,
                        width = fingerprint.width,
                        height = fingerprint.height,
                        lastSeenAt = System.currentTimeMillis()
                    )
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * With no fallback requested, the primary list is returned even if the primary query failed,
     * in which case it is empty. Otherwise a non-empty Files result wins. With an empty fallback,
     * a successful primary list comes first, then a successful empty fallback, and only when both
     * failed is an exception thrown, preferring the primary one. E.g. primary throws and Files
     * returns no rows: the result is an empty list, not an error.
     */
    suspend fun loadVideos(): List<VideoItem> = withContext(Dispatchers.IO) {
        val mediaStoreVideos = runCatching { queryVideoMediaCollection() }
        val mediaStoreList = mediaStoreVideos.getOrDefault(emptyList())
        val shouldTryFilesFallback = VideoQueryRules.shouldUseFilesFallback(
            primaryQueryFailed = mediaStoreVideos.isFailure,
            primaryResultCount = mediaStoreList.size
        )
        if (!shouldTryFilesFallback) {
            return@withContext mediaStoreList
        }

        val filesStoreVideos = runCatching { queryVideoFilesCollection() }
        val fallbackList = filesStoreVideos.getOrDefault(emptyList())
        if (fallbackList.isEmpty()) {
            return@withContext when {
                mediaStoreVideos.isSuccess -> mediaStoreList
                filesStoreVideos.isSuccess -> fallbackList
                else -> throw (mediaStoreVideos.exceptionOrNull()
                    ?: filesStoreVideos.exceptionOrNull()
                    ?: IllegalStateException("Unable to load videos"))
            }
        }

        fallbackList
    }

    /**
     * Column indexes are looked up by name for each row, and the optional readers return null for
     * columns missing from the projection, so _ID is the only column this loop requires. Every
     * video gets the same fixed bucket id and name.
     */
    private fun queryVideoMediaCollection(): List<VideoItem> {
        val resolver = context.contentResolver
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

        val projection = VideoQueryRules.primaryProjection(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)

        val videos = mutableListOf<VideoItem>()
        resolver.query(collection, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                // Before Q the projection has no VOLUME_NAME, so this falls back to the external
                // volume.
                val volumeName = cursor.getOptionalString(MediaStore.MediaColumns.VOLUME_NAME)
                    ?: MediaStore.VOLUME_EXTERNAL
                val contentUri = ContentUris.withAppendedId(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStore.Video.Media.getContentUri(volumeName)
                    } else {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    },
                    id
                )
                videos += VideoItem(
                    videoKey = videoKey(volumeName, id),
                    volumeName = volumeName,
                    mediaStoreId = id,
                    contentUri = contentUri.toString(),
                    displayName = cursor.getOptionalString(MediaStore.Video.Media.DISPLAY_NAME).orEmpty(),
                    dateTaken = MediaTimeRules.normalizeMediaStoreMillisLike(cursor.getOptionalLong(MediaStore.Video.Media.DATE_TAKEN)),
                    dateModified = MediaTimeRules.normalizeMediaStoreSecondsLike(cursor.getOptionalLong(MediaStore.Video.Media.DATE_MODIFIED)),
                    dateAdded = MediaTimeRules.normalizeMediaStoreSecondsLike(cursor.getOptionalLong(MediaStore.Video.Media.DATE_ADDED)),
                    durationMillis = cursor.getOptionalLong(MediaStore.Video.Media.DURATION),
                    size = cursor.getOptionalLong(MediaStore.Video.Media.SIZE) ?: 0L,
                    mimeType = cursor.getOptionalString(MediaStore.Video.Media.MIME_TYPE) ?: "video/*",
                    bucketId = "video",
                    bucketName = "本地视频",
                    width = cursor.getOptionalInt(MediaStore.Video.Media.WIDTH),
                    height = cursor.getOptionalInt(MediaStore.Video.Media.HEIGHT)
                )
            }
        }
        return videos
    }

    /**
     * On both branches the collection is the external Files collection; rows are then picked by
     * the selection rather than by collection.
     */
    private fun queryVideoFilesCollection(): List<VideoItem> {
        val resolver = context.contentResolver
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        }

        val projection = VideoQueryRules.filesProjection(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)

        // The two placeholders take FILES_VIDEO_SELECTION_ARGS in order: a row matches on either
        // MEDIA_TYPE or a MIME_TYPE pattern, so a row with only one of them set is still returned.
        val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ? OR ${MediaStore.Files.FileColumns.MIME_TYPE} LIKE ?"
        val selectionArgs = VideoQueryRules.FILES_VIDEO_SELECTION_ARGS
        val videos = mutableListOf<VideoItem>()
        resolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                val volumeName = cursor.getOptionalString(MediaStore.MediaColumns.VOLUME_NAME)
                    ?: MediaStore.VOLUME_EXTERNAL
                // Built on the Files collection rather than the Video one, so these URIs differ in
                // form from those loadVideos returns from the primary query.
                val contentUri = ContentUris.withAppendedId(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStore.Files.getContentUri(volumeName)
                    } else {
                        MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
                    },
                    id
                )
                // The Files query reads no DATE_TAKEN or DURATION, so both stay null for fallback
                // videos; a missing size becomes 0.
                videos += VideoItem(
                    videoKey = videoKey(volumeName, id),
                    volumeName = volumeName,
                    mediaStoreId = id,
                    contentUri = contentUri.toString(),
                    displayName = cursor.getOptionalString(MediaStore.Files.FileColumns.DISPLAY_NAME).orEmpty(),
                    dateTaken = null,
                    dateModified = MediaTimeRules.normalizeMediaStoreSecondsLike(cursor.getOptionalLong(MediaStore.Files.FileColumns.DATE_MODIFIED)),
                    dateAdded = MediaTimeRules.normalizeMediaStoreSecondsLike(cursor.getOptionalLong(MediaStore.Files.FileColumns.DATE_ADDED)),
                    durationMillis = null,
                    size = cursor.getOptionalLong(MediaStore.Files.FileColumns.SIZE) ?: 0L,
                    mimeType = cursor.getOptionalString(MediaStore.Files.FileColumns.MIME_TYPE) ?: "video/*",
                    bucketId = "video",
                    bucketName = "本地视频",
                    width = cursor.getOptionalInt(MediaStore.Files.FileColumns.WIDTH),
                    height = cursor.getOptionalInt(MediaStore.Files.FileColumns.HEIGHT)
                )
            }
        }
        return videos
    }

    /**
     * Probes each photo's URI one after another on the IO thread; if two photos share a photoKey,
     * associate keeps the later photo's result.
     */
    suspend fun availabilityMap(photos: List<PhotoItem>): Map<String, PhotoAvailability> = withContext(Dispatchers.IO) {
        photos.associate { photo ->
            photo.photoKey to availabilityOfUri(Uri.parse(photo.contentUri))
        }
    }

    suspend fun videoAvailabilityMap(videos: List<VideoItem>): Map<String, PhotoAvailability> = withContext(Dispatchers.IO) {
        videos.associate { video ->
            video.videoKey to availabilityOfUri(Uri.parse(video.contentUri))
        }
    }

    /**
     * Only Missing puts a key in the set; an Unreadable result from a permission or I/O failure is
     * not treated as deletion, so such records are kept out.
     */
    suspend fun confirmedMissingPhotoKeys(records: List<PhotoNoteEntity>): Set<String> = withContext(Dispatchers.IO) {
        records.mapNotNullTo(mutableSetOf()) { record ->
            val ownership = availabilityOfUri(Uri.parse(record.contentUri))
            record.photoKey.takeIf { ownership == PhotoAvailability.Missing }
        }
    }

    suspend fun confirmedMissingVideoKeys(records: List<VideoNoteEntity>): Set<String> = withContext(Dispatchers.IO) {
        records.mapNotNullTo(mutableSetOf()) { record ->
            val availability = availabilityOfUri(Uri.parse(record.contentUri))
            record.videoKey.takeIf { availability == PhotoAvailability.Missing }
        }
    }

    /**
     * Opens the URI read-only and closes it at once; a successful open means Available. A null
     * descriptor, SecurityException or other IOException gives Unreadable, while
     * FileNotFoundException or IllegalArgumentException gives Missing. FileNotFoundException is a
     * subclass of IOException, so it must be caught first or missing files would be reported as
     * Unreadable.
     */
    private fun availabilityOfUri(uri: Uri): PhotoAvailability {
        return try {
            val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: return PhotoAvailability.Unreadable
            descriptor.use { PhotoAvailability.Available }
        } catch (_: FileNotFoundException) {
            PhotoAvailability.Missing
        } catch (_: IllegalArgumentException) {
            PhotoAvailability.Missing
        } catch (_: SecurityException) {
            PhotoAvailability.Unreadable
        } catch (_: IOException) {
            PhotoAvailability.Unreadable
        }
    }

    /**
     * An absent column gives index -1, which getNullableLong turns into null instead of failing.
     */
    private fun Cursor.getOptionalLong(columnName: String): Long? {
        return getNullableLong(getColumnIndex(columnName))
    }

    /**
     * Returns null for an absent column, SQL NULL, and also for 0 or negative values, so a
     * DATE_TAKEN of 0 or a SIZE of 0 reads as missing; e.g. a size of 0 becomes null here and then
     * 0L again in the video builders.
     */
    private fun Cursor.getNullableLong(columnIndex: Int): Long? {
        return if (columnIndex >= 0 && !isNull(columnIndex)) getLong(columnIndex).takeIf { it > 0L } else null
    }

    /**
     * Same rule as getNullableLong for Int columns: width or height 0 becomes null, so callers
     * fall back or leave the dimension unset.
     */
    private fun Cursor.getNullableInt(columnIndex: Int): Int? {
        return if (columnIndex >= 0 && !isNull(columnIndex)) getInt(columnIndex).takeIf { it > 0 } else null
    }

    private fun Cursor.getOptionalInt(columnName: String): Int? {
        return getNullableInt(getColumnIndex(columnName))
    }

    /**
     * Unlike the numeric readers, strings are not filtered: an empty or blank value is returned as
     * is, and only an absent column or SQL NULL gives null.
     */
    private fun Cursor.getOptionalString(columnName: String): String? {
        val columnIndex = getColumnIndex(columnName)
        return if (columnIndex >= 0 && !isNull(columnIndex)) getString(columnIndex) else null
    }
}
