/*
 * Pairs a flag saying whether the image opened with an optional pair of integer bounds, which is
 * null by default.
 */
package com.soltevik.echotime.data.ai

internal data class ImageBoundsAttempt(val opened: Boolean, val bounds: Pair<Int, Int>? = null)
