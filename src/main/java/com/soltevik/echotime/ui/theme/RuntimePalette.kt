package com.soltevik.echotime.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Private, so only this file builds or reads it; each field holds one theme color role.
 */
private data class RuntimePalette(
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
)
