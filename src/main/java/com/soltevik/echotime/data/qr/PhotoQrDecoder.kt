package com.soltevik.echotime.data.qr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import kotlin.math.max

/**
 * Reads the QR codes of a photo with ZXing: the texts of every code found, in the order found,
 * without repeats; empty when there is none. Blocking: call it off the main thread.
 */
object PhotoQrDecoder {
    // Large photos are decoded at a power-of-two sample that keeps the longest side within this.
    private const val MAX_SIDE = 2048

    fun decode(context: Context, uri: Uri): List<String> {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return emptyList()
        val sample = generateSequence(1) { it * 2 }.first { max(bounds.outWidth, bounds.outHeight) / it <= MAX_SIDE }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return emptyList()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        bitmap.recycle()
        return try {
            QRCodeMultiReader()
                .decodeMultiple(binary, mapOf(DecodeHintType.TRY_HARDER to true))
                .mapNotNull { it.text }
                .distinct()
        } catch (e: NotFoundException) {
            emptyList()
        }
    }
}
