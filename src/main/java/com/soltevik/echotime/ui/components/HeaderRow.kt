/*
 * Lays out a page header: the caller's navigation content, then a title marked as a heading.
 */
package com.soltevik.echotime.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.soltevik.echotime.ui.theme.EchoTimePalette
import com.soltevik.echotime.ui.theme.topBarMinHeight

/**
 * Page header: the navigation content (usually a back button) comes first, then the title, which
 * screen readers treat as a heading.
 */
@Composable
fun HeaderRow(
    title: String,
    navigation: @Composable RowScope.() -> Unit,
) {
    // The minimum height keeps the header at topBarMinHeight even when its content is smaller, and
    // the items are centred vertically.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = topBarMinHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Composed before the title, so it comes first in screen-reader order.
        navigation()
        // weight(1f) gives the title all the width the navigation leaves.
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            color = EchoTimePalette.textPrimary,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
    }
}
