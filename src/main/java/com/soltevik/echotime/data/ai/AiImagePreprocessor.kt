/*
 * Turns a photo's content URI into a JPEG for AI upload whose size the rules accept. It reads the
 * EXIF orientation, reads the image bounds to choose a sample size, decodes a sampled bitmap,
 * turns it upright, caps its longer side at maxDimension and compresses it. Bounds and pixel
 * decoding each try an input stream, then a file descriptor, then ImageDecoder where the rules
 * allow it. Each attempt records whether the source could be opened at all, and when every attempt
 * fails that record picks an Open or a Decode failure, raised as AccountApiException. prepare
 * recycles the intermediate bitmaps, relying on the helpers to return their input unchanged when
 * they have nothing to do.
 */
package com.soltevik.echotime.data.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AiImageLocalFailure
import com.soltevik.echotime.domain.rules.AiImagePreparationRules
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AiImagePreprocessor(
    private val context: Context,
) {
    /**
     * Runs all blocking resolver, decode and compress work on Dispatchers.IO. Failures surface as
     * AccountApiException, from localImageException or from the too-large case in
     * compressWithinLimit.
     */
    suspend fun prepare(photo: PhotoItem, maxDimension: Int = 1600): AiPreparedImage = withContext(Dispatchers.IO) {
        val uri = Uri.parse(photo.contentUri)
        val orientation = readExifOrientation(uri)
        val (width, height) = decodeBounds(uri)
        // Bounds come from the stored pixel layout before any rotation, so the sample size is
        // chosen from the raw width and height.
        val sampleSize = AiImagePreparationRules.sampleSize(width, height, maxDimension)
        val bitmap = decodeBitmap(uri, sampleSize)
        val oriented = rotateForExif(bitmap, orientation)
        val scaled = scaleDownToMaxDimension(oriented, maxDimension)
        try {
            val compressed = compressWithinLimit(scaled)
            AiPreparedImage(
                compressed,
                "image/jpeg",
                scaled.width,
                scaled.height,
                "echotime-ai-${photo.mediaStoreId}.jpg",
                photo.photoKey,
                photo.displayName.ifBlank { "图片${photo.mediaStoreId}" },
            )
        } finally {
            // rotateForExif and scaleDownToMaxDimension may hand back their input, so the identity
            // checks keep a shared bitmap from being recycled twice. The JPEG bytes are already
            // copied out, and finally also frees the bitmaps when compression throws.
            if (scaled !== oriented) scaled.recycle()
            if (oriented !== bitmap) oriented.recycle()
            bitmap.recycle()
        }
    }

    private fun readExifOrientation(uri: Uri): Int {
        // The file-descriptor read comes first. Any exception, or a null descriptor, yields null
        // and drops through to the stream read instead of failing.
        runCatching {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                ExifInterface(descriptor.fileDescriptor).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        }.getOrNull()?.let { return it }
        // Never throws: a missing stream or any read error gives ORIENTATION_NORMAL, so an
        // unreadable tag leaves the image unrotated.
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    }

    // Tries the input stream first, then the file descriptor, then ImageDecoder.
    private fun decodeBounds(uri: Uri): Pair<Int, Int> {
        val inputStreamAttempt = runCatching {
            // With inJustDecodeBounds only the header is parsed and no pixels are allocated; the
            // size is read back from options.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
                // decodeStream returns null in bounds-only mode, so the result is ignored. A
                // stream that cannot be parsed leaves outWidth and outHeight non-positive, which
                // the checks below treat as unusable.
                ImageBoundsAttempt(
                    opened = true,
                    bounds = options.outWidth to options.outHeight,
                )
            } ?: ImageBoundsAttempt(opened = false)
        }.getOrElse { error ->
            ImageBoundsAttempt(opened = !isImageOpenFailure(error))
        }
        val inputStreamBounds = inputStreamAttempt.bounds
        // The first path's bounds are accepted only when the rules see no reason to retry, given
        // whether the stream opened and the decoded size.
        if (inputStreamBounds != null &&
            !AiImagePreparationRules.shouldRetryWithFileDescriptor(
                !inputStreamAttempt.opened,
                inputStreamBounds.first,
                inputStreamBounds.second,
            )
        ) {
            return inputStreamBounds
        }
        val fileDescriptorAttempt = decodeBoundsFromFileDescriptor(uri)
        // The fallbacks are accepted only with both sides positive; a zero or negative size moves
        // on to the next path.
        fileDescriptorAttempt.bounds?.takeIf { it.first > 0 && it.second > 0 }?.let { return it }
        val imageDecoderAttempt = decodeBoundsWithImageDecoder(uri)
        imageDecoderAttempt.bounds?.takeIf { it.first > 0 && it.second > 0 }?.let { return it }
        // The failure is Decode if any path reached the image and Open only if none could open the
        // URI.
        throw localImageException(
            if (inputStreamAttempt.opened || fileDescriptorAttempt.opened || imageDecoderAttempt.opened) {
                AiImageLocalFailure.Decode
            } else {
                AiImageLocalFailure.Open
            },
        )
    }

    private fun decodeBoundsFromFileDescriptor(uri: Uri): ImageBoundsAttempt {
        return runCatching {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A null descriptor counts as not opened. A decode that runs but cannot parse still
            // counts as opened, with non-positive bounds.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options)
                ImageBoundsAttempt(
                    opened = true,
                    bounds = options.outWidth to options.outHeight,
                )
            } ?: ImageBoundsAttempt(opened = false)
        }.getOrElse { error ->
            ImageBoundsAttempt(opened = !isImageOpenFailure(error))
        }
    }

    private fun decodeBoundsWithImageDecoder(uri: Uri): ImageBoundsAttempt {
        // ImageDecoder exists only from API 28 (P); the rules can also turn this fallback off on
        // higher levels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return ImageBoundsAttempt(opened = false)
        }
        if (!AiImagePreparationRules.shouldUseImageDecoderFallback(Build.VERSION.SDK_INT)) {
            return ImageBoundsAttempt(opened = false)
        }
        var dimensions: Pair<Int, Int>? = null
        var opened = false
        return runCatching {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            // The header listener runs before pixel decoding, so opened and dimensions are set
            // even when decoding later throws. The catch branch keeps them for that reason.
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                opened = true
                dimensions = info.size.width to info.size.height
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // Only the header size is wanted, so the decoded bitmap is shrunk to 1x1 and
                // recycled at once.
                decoder.setTargetSize(1, 1)
            }.recycle()
            ImageBoundsAttempt(opened = opened || dimensions != null, bounds = dimensions)
        }.getOrElse { error ->
            ImageBoundsAttempt(
                opened = opened || !isImageOpenFailure(error),
                bounds = dimensions,
            )
        }
    }

    private fun decodeBitmap(uri: Uri, sampleSize: Int): Bitmap {
        val inputStreamAttempt = runCatching {
            val options = BitmapFactory.Options().apply {
                // Values below 1 are clamped to 1, so a zero or negative size from the rules
                // decodes at full size. For example, 2 halves each side: 4000x3000 decodes to
                // about 2000x1500.
                inSampleSize = sampleSize.coerceAtLeast(1)
            }
            context.contentResolver.openInputStream(uri)?.use { input ->
                ImageBitmapAttempt(
                    opened = true,
                    bitmap = BitmapFactory.decodeStream(input, null, options),
                )
            } ?: ImageBitmapAttempt(opened = false)
        }.getOrElse { error ->
            ImageBitmapAttempt(opened = !isImageOpenFailure(error))
        }
        // decodeStream returns null for data it cannot decode, which moves on to the next path
        // rather than failing.
        inputStreamAttempt.bitmap?.let { return it }
        val fileDescriptorAttempt = decodeBitmapFromFileDescriptor(uri, sampleSize)
        fileDescriptorAttempt.bitmap?.let { return it }
        val imageDecoderAttempt = decodeBitmapWithImageDecoder(uri, sampleSize)
        imageDecoderAttempt.bitmap?.let { return it }
        val opened = inputStreamAttempt.opened || fileDescriptorAttempt.opened || imageDecoderAttempt.opened
        // The same Open-or-Decode choice as in decodeBounds: any opened path makes it a Decode
        // failure.
        throw localImageException(if (opened) AiImageLocalFailure.Decode else AiImageLocalFailure.Open)
    }

    private fun decodeBitmapFromFileDescriptor(uri: Uri, sampleSize: Int): ImageBitmapAttempt {
        return runCatching {
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize.coerceAtLeast(1)
            }
            context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                ImageBitmapAttempt(
                    opened = true,
                    bitmap = BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options),
                )
            } ?: ImageBitmapAttempt(opened = false)
        }.getOrElse { error ->
            ImageBitmapAttempt(opened = !isImageOpenFailure(error))
        }
    }

    private fun decodeBitmapWithImageDecoder(uri: Uri, sampleSize: Int): ImageBitmapAttempt {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return ImageBitmapAttempt(opened = false)
        }
        if (!AiImagePreparationRules.shouldUseImageDecoderFallback(Build.VERSION.SDK_INT)) {
            return ImageBitmapAttempt(opened = false)
        }
        var opened = false
        return runCatching {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                opened = true
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // The software allocator gives a bitmap that rotateForExif and compress can read
                // from the CPU.
                decoder.setTargetSampleSize(sampleSize.coerceAtLeast(1))
            }
        }.fold(
            onSuccess = { bitmap ->
                // ImageDecoder already applies the EXIF orientation, and prepare applies it again.
                // The inverse is applied here so every decode path returns the stored pixel layout.
                val stored = rotateForExif(bitmap, inverseExifOrientation(readExifOrientation(uri)))
                if (stored !== bitmap) bitmap.recycle()
                ImageBitmapAttempt(opened = true, bitmap = stored)
            },
            onFailure = { error ->
                ImageBitmapAttempt(opened = opened || !isImageOpenFailure(error))
            },
        )
    }

    /**
     * Each quality step gets a fresh buffer, and the first encoding the rules accept is returned.
     * If the steps are empty or every encoding is too large, the method ends in a 400 error with
     * code ai_media_too_large.
     */
    private fun compressWithinLimit(bitmap: Bitmap): ByteArray {
        for (quality in AiImagePreparationRules.jpegQualitySteps()) {
            val output = ByteArrayOutputStream()
            // A false return from compress means encoding itself failed, so that stops at once
            // with a Compress failure instead of trying a lower quality.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                throw localImageException(AiImageLocalFailure.Compress)
            }
            val bytes = output.toByteArray()
            if (AiImagePreparationRules.isAcceptableCompressedSize(bytes.size.toLong())) {
                return bytes
            }
        }
        throw AccountApiException(
            "图片压缩后仍超过 AI 上传上限，请换一张图片重试。",
            400,
            "ai_media_too_large",
        )
    }
}

/**
 * Applies the EXIF orientation to the decoded pixels. ORIENTATION_NORMAL, undefined and unknown
 * values return the same bitmap, which prepare relies on when it recycles.
 */
private fun rotateForExif(bitmap: Bitmap, orientation: Int): Bitmap {
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        // Rotating 90 degrees and then mirroring across the vertical axis gives the transpose.
        // TRANSVERSE below does the same with -90 degrees.
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        else -> return bitmap
    }
    // Filtering is on for smoother output. Because every branch that reaches here sets a
    // non-identity matrix, this always builds a new bitmap.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Returns the orientation whose transform undoes the given one. Only the two quarter turns differ;
 * flips, transpose, transverse and the half turn are their own inverses.
 */
private fun inverseExifOrientation(orientation: Int): Int = when (orientation) {
    ExifInterface.ORIENTATION_ROTATE_90 -> ExifInterface.ORIENTATION_ROTATE_270
    ExifInterface.ORIENTATION_ROTATE_270 -> ExifInterface.ORIENTATION_ROTATE_90
    else -> orientation
}

/**
 * Scales so the longer side is at most maxDimension, using the sizes from the rules. A bitmap
 * already within the limit is returned as it is.
 */
private fun scaleDownToMaxDimension(bitmap: Bitmap, maxDimension: Int): Bitmap {
    val (width, height) = AiImagePreparationRules.scaledDimensions(bitmap.width, bitmap.height, maxDimension)
    // Returning the same instance when the size is unchanged lets prepare skip recycling this
    // step.
    if (width == bitmap.width && height == bitmap.height) return bitmap
    return Bitmap.createScaledBitmap(bitmap, width, height, true)
}

/**
 * The message comes from the rules, and each failure kind maps to its own error code.
 */
private fun localImageException(failure: AiImageLocalFailure): AccountApiException {
    return AccountApiException(
        AiImagePreparationRules.localFailureMessage(failure),
        errorCode = when (failure) {
            AiImageLocalFailure.Open -> "ai_local_image_open_failed"
            AiImageLocalFailure.Decode -> "ai_local_image_decode_failed"
            AiImageLocalFailure.Compress -> "ai_local_image_compress_failed"
        }
    )
}

/**
 * This decides whether a failed attempt counts as not opened (Open) or as opened (Decode).
 */
private fun isImageOpenFailure(error: Throwable): Boolean {
    // A content resolver throws FileNotFoundException for a URI it cannot open and
    // SecurityException when access is denied. Any other error means the source was reached.
    return error is FileNotFoundException ||
        error is SecurityException ||
        error is IllegalArgumentException
}
