package com.soltevik.echotime.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Values are in dp, so they scale with screen density. cardContent and sectionGap are both 12 dp
 * but stay separate so each can change alone.
 */
object EchoTimeSpacing {
    val pageHorizontal = 16.dp
    val sectionGap = 12.dp
    val cardContent = 12.dp
    val compactGap = 8.dp
    val statePanelHorizontal = 24.dp
}
