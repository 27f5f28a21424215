/*
 * Wraps dialog body content in a column with its height capped at
 * UiBrandRules.DIALOG_MAX_HEIGHT_DP, scrolling vertically when the content is taller, with 8dp
 * between children.
 */
package com.soltevik.echotime.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.rules.UiBrandRules

@Composable
fun EchoDialogScrollableText(
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .heightIn(max = UiBrandRules.DIALOG_MAX_HEIGHT_DP.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}
