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

val PanelShape = RoundedCornerShape(14.dp)

val ButtonShape = RoundedCornerShape(12.dp)
val ThumbnailShape = RoundedCornerShape(12.dp)

val TopBarMinHeight = 64.dp
val BottomActionMinHeight = 56.dp
val MediaRowMinHeight = 104.dp
val MediaThumbnailSize = 72.dp

/**
 * Roles not listed here, such as tertiary, keep the library's light-scheme defaults.
 */
val EchoTimeColorScheme = lightColorScheme(
    primary = EchoTimePalette.Primary,
    onPrimary = Color.White,
    primaryContainer = EchoTimePalette.PrimarySoft,
    onPrimaryContainer = EchoTimePalette.PrimaryDark,
    secondary = EchoTimePalette.Success,
    onSecondary = Color.White,
    background = EchoTimePalette.Background,
    onBackground = EchoTimePalette.TextPrimary,
    surface = EchoTimePalette.Surface,
    onSurface = EchoTimePalette.TextPrimary,
    surfaceVariant = EchoTimePalette.SurfaceAlt,
    onSurfaceVariant = EchoTimePalette.TextSecondary,
    error = EchoTimePalette.Danger,
    onError = Color.White,
    outline = EchoTimePalette.Border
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
