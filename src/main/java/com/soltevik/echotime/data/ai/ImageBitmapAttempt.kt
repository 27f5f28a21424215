/*
 * Pairs a flag saying whether the image opened with an optional bitmap, which is null by default.
 */
package com.soltevik.echotime.data.ai

import android.graphics.Bitmap

internal data class ImageBitmapAttempt(val opened: Boolean, val bitmap: Bitmap? = null)
