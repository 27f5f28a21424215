/*
 * Draws two kinds of centred status panels: one shows a message above an action button, the other
 * shows a message alone. Both wrap their content in a bordered, slightly raised Surface that uses
 * the shared panel shape, spacing and palette. Each message's contentDescription is set to its own
 * visible text. The callers supply all text and the click handler, and no state is kept here.
 */
package com.soltevik.echotime.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.soltevik.echotime.domain.rules.AccessibilityTextRules
import com.soltevik.echotime.ui.theme.EchoTimePalette
import com.soltevik.echotime.ui.theme.EchoTimeSpacing
import com.soltevik.echotime.ui.theme.panelShape

/**
 * Has no modifier parameter, so it always fills all available space. The button's spoken
 * description is built from buttonText by AccessibilityTextRules, and onClick is passed on
 * unchanged.
 */
@Composable
fun PermissionState(
    text: String,
    buttonText: String,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(EchoTimeSpacing.statePanelHorizontal),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            shape = panelShape,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, EchoTimePalette.border),
            shadowElevation = 1.dp
        ) {
            // The 12dp spacing applies only between the message and the button.
            Column(
                modifier = Modifier.padding(EchoTimeSpacing.cardContent),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = text,
                    modifier = Modifier.semantics { contentDescription = text },
                    color = EchoTimePalette.textPrimary,
                    textAlign = TextAlign.Center
                )
                AccessibleTextButton(
                    text = buttonText,
                    onClick = onClick,
                    contentDescription = AccessibilityTextRules.buttonDescription(buttonText)
                )
            }
        }
    }
}

/**
 * A modifier passed by the caller replaces the fillMaxSize default. For example, passing a plain
 * Modifier gives a box sized to its content, and the state padding is still applied after it.
 */
@Composable
fun EmptyState(
    text: String,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    Box(
        modifier = modifier
            .padding(EchoTimeSpacing.statePanelHorizontal),
        contentAlignment = Alignment.Center
    ) {
        // Uses surfaceRaised, where the button panel uses the theme surface colour.
        Surface(
            shape = panelShape,
            color = EchoTimePalette.surfaceRaised,
            border = BorderStroke(1.dp, EchoTimePalette.border),
            shadowElevation = 1.dp
        ) {
            Text(
                text = text,
                modifier = Modifier
                    .padding(EchoTimeSpacing.cardContent)
                    .semantics { contentDescription = text },
                color = EchoTimePalette.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
