package com.soltevik.echotime.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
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
 * Roles not listed here, such as tertiary, keep the library's light-scheme defaults.
 */
val EchoTimeColorScheme = lightColorScheme(
    primary = EchoTimePalette.primary,
    onPrimary = Color.White,
    primaryContainer = EchoTimePalette.primarySoft,
    onPrimaryContainer = EchoTimePalette.primaryDark,
    secondary = EchoTimePalette.success,
    onSecondary = Color.White,
    background = EchoTimePalette.background,
    onBackground = EchoTimePalette.textPrimary,
    surface = EchoTimePalette.surface,
    onSurface = EchoTimePalette.textPrimary,
    surfaceVariant = EchoTimePalette.surfaceAlt,
    onSurfaceVariant = EchoTimePalette.textSecondary,
    error = EchoTimePalette.danger,
    onError = Color.White,
    outline = EchoTimePalette.border
)

/**
 * The dark scheme of 深色模式: the library's dark defaults with the app's blue as the accent.
 */
val EchoTimeDarkColorScheme = darkColorScheme(
    primary = EchoTimePalette.primarySoft,
    onPrimary = EchoTimePalette.primaryDark,
    primaryContainer = EchoTimePalette.primary,
    onPrimaryContainer = EchoTimePalette.primarySoft
)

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
            content = content
        )
    }
}
