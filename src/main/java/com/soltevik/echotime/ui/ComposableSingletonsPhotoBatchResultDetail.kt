/*
 * Holds fixed-text composable lambdas as top-level values, so each is created once and reused by
 * every caller rather than rebuilt on each recomposition. The ones with a RowScope receiver fit
 * row slots such as button content, and the plain ones fit title, label or body slots.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val replaceConfirmButtonContent: @Composable RowScope.() -> Unit = { Text(text = "\u66ff\u6362") }

internal val replaceDismissButtonContent: @Composable RowScope.() -> Unit = { Text(text = "\u53d6\u6d88") }

internal val replaceDialogTitle: @Composable () -> Unit = { Text(text = "\u66ff\u6362\u5907\u6ce8\uff1f") }

internal val replaceDialogText: @Composable () -> Unit = { Text(text = "\u5c06\u66ff\u6362\u8fd9\u5f20\u56fe\u7247\u7684\u539f\u5907\u6ce8\u3002") }

internal val reloadButtonContent: @Composable RowScope.() -> Unit = { Text(text = "\u91cd\u65b0\u52a0\u8f7d") }

internal val suggestedNoteLabel: @Composable () -> Unit = { Text(text = "\u5efa\u8bae\u5907\u6ce8") }

internal val retryButtonContent: @Composable RowScope.() -> Unit = { Text(text = "\u91cd\u8bd5") }

/**
 * Shows the same string as replaceDismissButtonContent but is a separate lambda.
 */
internal val editNoteDismissButtonContent: @Composable RowScope.() -> Unit = { Text(text = "\u53d6\u6d88") }

/**
 * Passes the visible Text's string, with true, to WindowAccessibilityTitle before drawing that
 * Text.
 */
internal val editNoteDialogTitle: @Composable () -> Unit =
    {
        WindowAccessibilityTitle("\u4fee\u6539\u5907\u6ce8", true)
        Text(text = "\u4fee\u6539\u5907\u6ce8")
    }
