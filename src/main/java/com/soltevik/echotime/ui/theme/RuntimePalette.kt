package com.soltevik.echotime.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Each field holds one theme color role. Light and Dark are the two palettes of the display
 * modes; EchoTimeTheme puts one in force through LocalRuntimePalette and EchoTimePalette reads it.
 */
internal data class RuntimePalette(
    val primary: Color,
    val primaryDark: Color,
    val primarySoft: Color,
    val background: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val surfaceRaised: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val danger: Color,
    val success: Color,
    val thumbnail: Color,
    val selectionSoft: Color,
    val actionSoft: Color,
    val accountPanel: Color,
    val onAccountPanel: Color,
    val bubble: Color
) {
    /**
     * Each value is a 0xAARRGGBB literal; the leading FF keeps every colour fully opaque.
     */
    companion object {
        val Light = RuntimePalette(
            primary = Color(0xFF123B67),
            primaryDark = Color(0xFF0B2745),
            primarySoft = Color(0xFFE7F0FF),
            background = Color(0xFFF6F8FB),
            surface = Color(0xFFFFFFFF),
            surfaceAlt = Color(0xFFF0F4F9),
            surfaceRaised = Color(0xFFFBFCFE),
            border = Color(0xFFD6DDE8),
            textPrimary = Color(0xFF172033),
            textSecondary = Color(0xFF526072),
            danger = Color(0xFF9B1C1C),
            success = Color(0xFF2F6F63),
            thumbnail = Color(0xFFECEFF4),
            selectionSoft = Color(0xFFDDEBFF),
            actionSoft = Color(0xFFE7F0FF),
            accountPanel = Color(0xFF123B67),
            onAccountPanel = Color(0xFFFFFFFF),
            // Same value as textPrimary but declared separately, so changing one leaves the other as it is.
            bubble = Color(0xFF172033)
        )

        /** 深色: dark fills under light text; primary and danger stay deep enough for white text on them. */
        val Dark = RuntimePalette(
            primary = Color(0xFF3A6EA5),
            primaryDark = Color(0xFFB9D3F2),
            primarySoft = Color(0xFF1E3A5C),
            background = Color(0xFF11161D),
            surface = Color(0xFF1A2029),
            surfaceAlt = Color(0xFF252D39),
            surfaceRaised = Color(0xFF1E2530),
            border = Color(0xFF3A4656),
            textPrimary = Color(0xFFE6EBF2),
            textSecondary = Color(0xFFA9B4C2),
            danger = Color(0xFFC64545),
            success = Color(0xFF3E8E7E),
            thumbnail = Color(0xFF2A323D),
            selectionSoft = Color(0xFF233B5C),
            actionSoft = Color(0xFF22344D),
            accountPanel = Color(0xFF1D3550),
            onAccountPanel = Color(0xFFE6EBF2),
            bubble = Color(0xFF3A4658)
        )
    }
}

/** The palette in force; EchoTimeTheme provides Light or Dark for the display mode. */
internal val LocalRuntimePalette = staticCompositionLocalOf { RuntimePalette.Light }
