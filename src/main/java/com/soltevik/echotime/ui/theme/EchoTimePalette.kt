/*
 * Gives composables the colour roles of whichever palette the nearest LocalRuntimePalette
 * provides. Inside EchoTimeTheme that is RuntimePalette.Light or .Dark, matching the scheme
 * MaterialTheme uses.
 */
package com.soltevik.echotime.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * The colour roles of the palette in force (RuntimePalette.Light or .Dark, as EchoTimeTheme
 * chooses for the display mode).
 */
object EchoTimePalette {
    /**
     * Reading the CompositionLocal on each access, not caching it, makes every getter return the
     * palette provided where it is called.
     */
    private val palette @Composable @ReadOnlyComposable get() = LocalRuntimePalette.current

    val primary @Composable @ReadOnlyComposable get() = palette.primary
    val primaryDark @Composable @ReadOnlyComposable get() = palette.primaryDark
    val primarySoft @Composable @ReadOnlyComposable get() = palette.primarySoft

    val background @Composable @ReadOnlyComposable get() = palette.background
    val surface @Composable @ReadOnlyComposable get() = palette.surface
    val surfaceAlt @Composable @ReadOnlyComposable get() = palette.surfaceAlt
    val surfaceRaised @Composable @ReadOnlyComposable get() = palette.surfaceRaised

    val border @Composable @ReadOnlyComposable get() = palette.border
    val textPrimary @Composable @ReadOnlyComposable get() = palette.textPrimary
    val textSecondary @Composable @ReadOnlyComposable get() = palette.textSecondary

    val danger @Composable @ReadOnlyComposable get() = palette.danger
    val success @Composable @ReadOnlyComposable get() = palette.success

    /**
     * thumbnail, selectionSoft and bubble, like surfaceRaised, have no Material role in
     * EchoTimeTheme's scheme mapping, so they can only be read here.
     */
    val thumbnail @Composable @ReadOnlyComposable get() = palette.thumbnail
    val selectionSoft @Composable @ReadOnlyComposable get() = palette.selectionSoft
    val bubble @Composable @ReadOnlyComposable get() = palette.bubble
}
