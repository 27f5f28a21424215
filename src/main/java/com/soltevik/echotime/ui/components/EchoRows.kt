/*
 * Builds the shared panel look for list screens: a clickable row that shows selection and exposes
 * accessibility semantics, a plain bordered card with no click handling, and a fixed width for
 * number columns. Both containers clip and border with panelShape, so their background, border and
 * touch feedback follow one outline.
 */
package com.soltevik.echotime.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.ui.theme.EchoTimePalette
import com.soltevik.echotime.ui.theme.mediaRowMinHeight
import com.soltevik.echotime.ui.theme.panelShape

@Composable
fun EchoInteractiveRow(
    contentDescription: String,
    selected: Boolean,
    accessibilityActions: List<CustomAccessibilityAction>,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Modifier order matters: the first padding spaces rows apart outside the panel, and clip
    // comes before background and clickable so the fill and press feedback stay inside the shape.
    // The final padding insets the content. A selected row gets a 2dp primary border on
    // selectionSoft; otherwise the border is 1dp on surfaceRaised.
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .heightIn(min = mediaRowMinHeight)
            .clip(panelShape)
            .background(if (selected) EchoTimePalette.selectionSoft else EchoTimePalette.surfaceRaised)
            .border(BorderStroke(if (selected) 2.dp else 1.dp, if (selected) EchoTimePalette.primary else EchoTimePalette.border), panelShape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .semantics {
                this.contentDescription = contentDescription
                // Custom actions are set only when the list has entries; an empty list leaves the
                // row with just its content description.
                if (accessibilityActions.isNotEmpty()) this.customActions = accessibilityActions
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
fun EchoPlainListCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Matches an unselected row's panel but takes no clicks, stacking content top-start inside
    // 16dp padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(panelShape)
            .background(EchoTimePalette.surfaceRaised)
            .border(BorderStroke(1.dp, EchoTimePalette.border), panelShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = { content() },
    )
}

/**
 * A fixed 64dp width keeps numbers lined up across rows whatever their digit count.
 */
fun Modifier.fixedNumberColumn(): Modifier = width(64.dp)
