package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.ui.components.EchoInteractiveRow
import com.soltevik.echotime.ui.theme.EchoTimePalette

/**
 * One album, system folder or collection of a list: its name and count. Screen readers hear
 * accessibilityLabel for the whole row; onLongClick null means the row has no menu.
 */
@Composable
internal fun AlbumRow(
    accessibilityLabel: String,
    albumName: String,
    photoCountText: String,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    accessibilityActions: List<CustomAccessibilityAction> = emptyList(),
) {
    EchoInteractiveRow(
        contentDescription = accessibilityLabel,
        selected = false,
        accessibilityActions = accessibilityActions,
        onClick = onClick,
        onLongClick = onLongClick,
    ) {
        Column(
            modifier = Modifier.weight(1f).clearAndSetSemantics {},
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(albumName, style = MaterialTheme.typography.titleMedium, color = EchoTimePalette.textPrimary)
            Text(photoCountText, color = EchoTimePalette.textSecondary)
        }
    }
}

/** A custom accessibility action that runs action and reports it handled. */
internal fun accessibilityAction(label: String, action: () -> Unit): CustomAccessibilityAction =
    CustomAccessibilityAction(label) { action(); true }
