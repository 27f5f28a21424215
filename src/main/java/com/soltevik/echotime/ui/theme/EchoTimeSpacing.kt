package com.soltevik.echotime.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Values are in dp, so they scale with screen density. CardContent and SectionGap are both 12 dp
 * but stay separate so each can change alone.
 */
object EchoTimeSpacing {
    val PageHorizontal = 16.dp
    val SectionGap = 12.dp
    val CardContent = 12.dp
    val CompactGap = 8.dp
    val StatePanelHorizontal = 24.dp
}
