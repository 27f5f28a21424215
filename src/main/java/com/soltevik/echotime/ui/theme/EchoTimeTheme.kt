package com.soltevik.echotime.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.rules.DisplayMode

val panelShape = RoundedCornerShape(14.dp)

val buttonShape = RoundedCornerShape(12.dp)
val thumbnailShape = RoundedCornerShape(12.dp)

val topBarMinHeight = 64.dp
val bottomActionMinHeight = 56.dp
val mediaRowMinHeight = 104.dp
val mediaThumbnailSize = 72.dp

/**
 * The Material roles of one palette. Roles not listed here, such as tertiary, keep the base
 * scheme's defaults (the library's light or dark ones).
 */
private fun RuntimePalette.colorScheme(base: ColorScheme) = base.copy(
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = primarySoft,
    onPrimaryContainer = primaryDark,
    secondary = success,
    onSecondary = Color.White,
    background = background,
    onBackground = textPrimary,
    surface = surface,
    onSurface = textPrimary,
    surfaceVariant = surfaceAlt,
    onSurfaceVariant = textSecondary,
    error = danger,
    onError = Color.White,
    outline = border
)

val EchoTimeColorScheme = RuntimePalette.Light.colorScheme(lightColorScheme())

/**
 * The scheme of 深色模式, from the dark palette.
 */
val EchoTimeDarkColorScheme = RuntimePalette.Dark.colorScheme(darkColorScheme())

/**
 * FollowSystem takes the system's night mode; Light and Dark ignore it.
 */
@Composable
fun EchoTimeTheme(displayMode: DisplayMode = DisplayMode.FollowSystem, content: @Composable () -> Unit) {
    val dark = when (displayMode) {
        DisplayMode.FollowSystem -> isSystemInDarkTheme()
        DisplayMode.Light -> false
        DisplayMode.Dark -> true
    }
    MaterialTheme(
        colorScheme = if (dark) EchoTimeDarkColorScheme else EchoTimeColorScheme
    ) {
        // Must stay inside MaterialTheme so colorScheme resolves to EchoTimeColorScheme rather
        // than the default scheme. The Surface also derives its content colour from this
        // background, which is onBackground.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            // The app's own colours (EchoTimePalette) follow the mode as the scheme does.
            content = { CompositionLocalProvider(LocalRuntimePalette provides if (dark) RuntimePalette.Dark else RuntimePalette.Light, content = content) }
        )
    }
}
