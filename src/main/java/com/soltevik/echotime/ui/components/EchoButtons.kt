/*
 * Renders a Material 3 button whose screen-reader text comes only from contentDescription, because
 * the visible label is stripped from the semantics tree. The tone argument picks one of three
 * color sets, and all three share the same disabled container and content colors. The button is
 * kept at least 48dp tall, and the enabled flag is applied both to the Button and to its
 * semantics.
 */
package com.soltevik.echotime.ui.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.ui.theme.EchoTimePalette
import com.soltevik.echotime.ui.theme.buttonShape

@Composable
fun AccessibleTextButton(
    text: String,
    contentDescription: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    tone: AccessibleButtonTone = AccessibleButtonTone.Primary,
    modifier: Modifier = Modifier,
) {
    // Because this when is an expression, it must cover every AccessibleButtonTone value; any new
    // tone needs its own color branch here.
    val buttonColors = when (tone) {
        AccessibleButtonTone.Primary -> ButtonDefaults.buttonColors(
            containerColor = EchoTimePalette.primary,
            contentColor = Color.White,
            disabledContainerColor = EchoTimePalette.surfaceAlt,
            disabledContentColor = EchoTimePalette.textSecondary,
        )
        AccessibleButtonTone.Secondary -> ButtonDefaults.buttonColors(
            containerColor = EchoTimePalette.surfaceAlt,
            contentColor = EchoTimePalette.primaryDark,
            disabledContainerColor = EchoTimePalette.surfaceAlt,
            disabledContentColor = EchoTimePalette.textSecondary,
        )
        // Danger takes its container color from the current MaterialTheme error color instead of
        // EchoTimePalette, so it follows the theme.
        AccessibleButtonTone.Danger -> ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = Color.White,
            disabledContainerColor = EchoTimePalette.surfaceAlt,
            disabledContentColor = EchoTimePalette.textSecondary,
        )
    }
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .semantics {
                this.contentDescription = contentDescription
                role = Role.Button
                // Marks the node disabled only when enabled is false, so the semantics match the
                // enabled value passed to Button below.
                if (!enabled) {
                    disabled()
                }
            },
        enabled = enabled,
        shape = buttonShape,
        colors = buttonColors,
    ) {
        // The empty clearAndSetSemantics block removes the Text's own semantics, so the label is
        // not announced on top of contentDescription.
        Text(text, modifier = Modifier.clearAndSetSemantics { })
    }
}
