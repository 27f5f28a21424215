package com.soltevik.echotime.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is a 0xAARRGGBB literal; the leading FF keeps every colour fully opaque.
 */
object EchoTimePalette {
    val Primary = Color(0xFF123B67)
    val PrimaryDark = Color(0xFF0B2745)
    val PrimarySoft = Color(0xFFE7F0FF)

    val Background = Color(0xFFF6F8FB)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceAlt = Color(0xFFF0F4F9)
    val SurfaceRaised = Color(0xFFFBFCFE)

    val Border = Color(0xFFD6DDE8)
    val TextPrimary = Color(0xFF172033)
    val TextSecondary = Color(0xFF526072)

    val Danger = Color(0xFF9B1C1C)
    val Success = Color(0xFF2F6F63)

    val Thumbnail = Color(0xFFECEFF4)
    val SelectionSoft = Color(0xFFDDEBFF)
    /**
     * Same value as TextPrimary but declared separately, so changing one leaves the other as it
     * is.
     */
    val Bubble = Color(0xFF172033)
}
