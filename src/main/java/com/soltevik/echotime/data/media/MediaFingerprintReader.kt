/*
 * Builds a MediaFingerprint for a content URI by opening it three separate times. The first pass
 * hashes all bytes with SHA-256, the second reads the EXIF capture date, and the third decodes
 * only the image bounds. Each pass turns any exception or missing stream into null, so a partly
 * readable item gives a partly filled fingerprint rather than an error. All reading is blocking
 * and happens on the calling thread.
 */
package com.soltevik.echotime.data.media

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.soltevik.echotime.domain.rules.MediaTimeRules
import com.soltevik.echotime.domain.rules.PhotoFingerprintRules
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale

class MediaFingerprintReader(
    private val resolver: ContentResolver
) {

    fun read(uri: Uri): MediaFingerprint {
        val contentHash = sha256(uri)
        val exifDateTimeOriginal = exifDateTimeOriginal(uri)
        val dimensions = dimensions(uri)
        return MediaFingerprint(
            contentHash = contentHash,
            exifDateTimeOriginal = exifDateTimeOriginal,
            width = dimensions?.first,
            height = dimensions?.second
        )
    }

    private fun sha256(uri: Uri): String? {
        return try {
            resolver.openInputStream(uri)?.use { inputStream ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

                while (true) {
                    val length = inputStream.read(buffer)
                    // read returns -1 at end of stream, and only the bytes actually read are fed
                    // to the digest.
                    if (length <= 0) {
                        break
                    }
                    digest.update(buffer, 0, length)
                }

                PhotoFingerprintRules.digestBytesToLowerHex(digest.digest())
            }
        } catch (error: Exception) {
            null
        }
    }

    private fun exifDateTimeOriginal(uri: Uri): Long? {
        return try {
            resolver.openInputStream(uri)?.use { inputStream ->
                val exif = ExifInterface(inputStream)
                // DateTimeOriginal is preferred, and DateTimeDigitized is used only when it is
                // absent.
                val value = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                    ?: exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                value?.let(::parseExifDateTime)
            }
        } catch (error: Exception) {
            null
        }
    }

    private fun dimensions(uri: Uri): Pair<Int, Int>? {
        return try {
            resolver.openInputStream(uri)?.use { inputStream ->
                val options = BitmapFactory.Options().apply {
                    // With bounds-only decoding, no pixels are allocated and decodeStream returns
                    // null, so only the out fields on options are used.
                    inJustDecodeBounds = true
                }

                BitmapFactory.decodeStream(inputStream, null, options)

                // When the header cannot be decoded, the out sizes stay non-positive, which gives
                // null rather than a 0x0 size.
                if (options.outWidth > 0 && options.outHeight > 0) {
                    options.outWidth to options.outHeight
                } else {
                    null
                }
            }
        } catch (error: Exception) {
            null
        }
    }

    companion object {
        /**
         * EXIF times such as "2021:07:14 09:30:00" carry no zone, so they are parsed in the
         * device's default time zone. Strict parsing rejects out-of-range fields like month 13.
         */
        private val EXIF_DATE_FORMAT = SimpleDateFormat(
            "yyyy:MM:dd HH:mm:ss",
            Locale.US
        ).apply {
            isLenient = false
        }

        // SimpleDateFormat is not thread-safe, so parsing is serialized on the shared instance.
        private fun parseExifDateTime(value: String): Long? {
            return synchronized(EXIF_DATE_FORMAT) {
                // A malformed value makes parse throw, and the catch in exifDateTimeOriginal turns
                // that into null.
                MediaTimeRules.trustedMillis(EXIF_DATE_FORMAT.parse(value)?.time)
            }
        }
    }
}
