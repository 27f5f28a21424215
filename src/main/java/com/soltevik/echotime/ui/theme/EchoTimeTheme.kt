package com.soltevik.echotime.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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

@Composable
fun EchoTimeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = EchoTimeColorScheme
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
