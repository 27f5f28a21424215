package com.soltevik.echotime.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is a 0xAARRGGBB literal; the leading FF keeps every colour fully opaque.
 */
object EchoTimePalette {
    val primary = Color(0xFF123B67)
    val primaryDark = Color(0xFF0B2745)
    val primarySoft = Color(0xFFE7F0FF)

    val background = Color(0xFFF6F8FB)
    val surface = Color(0xFFFFFFFF)
    val surfaceAlt = Color(0xFFF0F4F9)
    val surfaceRaised = Color(0xFFFBFCFE)

    val border = Color(0xFFD6DDE8)
    val textPrimary = Color(0xFF172033)
    val textSecondary = Color(0xFF526072)

    val danger = Color(0xFF9B1C1C)
    val success = Color(0xFF2F6F63)

    val thumbnail = Color(0xFFECEFF4)
    val selectionSoft = Color(0xFFDDEBFF)
    /**
     * Same value as textPrimary but declared separately, so changing one leaves the other as it
     * is.
     */
    val bubble = Color(0xFF172033)
}
