/*
 * Draws an update-history title as bold text in the palette's primary text color.
 */
package com.soltevik.echotime.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight

import com.soltevik.echotime.ui.theme.EchoTimePalette

internal class UpdateHistoryTitle(private val title: String) {
    @Composable
    operator fun invoke() {
        // clearAndSetSemantics with an empty block removes this text's own semantics, so screen
        // readers do not read it from this node.
        Text(
            text = title,
            color = EchoTimePalette.textPrimary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clearAndSetSemantics { }
        )
    }
}
