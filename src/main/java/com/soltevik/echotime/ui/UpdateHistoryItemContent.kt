/*
 * Renders one row of the update history list as a clickable card. The item at the given index
 * supplies the card text, and a click writes that item's version code into the shared selected
 * version state. The same text doubles as the card's accessibility description.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.model.AppUpdateHistoryItem
import com.soltevik.echotime.ui.components.EchoPlainListCard

class UpdateHistoryItemContent(
    private val items: List<AppUpdateHistoryItem>,
    private val selectedVersionCode: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside the list.
        val item = items[index]
        // Version name, followed by title and release date when they are not blank
        val text = buildString {
            append(item.versionName)
            if (item.title.isNotBlank()) {
                // Example: version 2.1 with title Fixes and a blank date gives 2.1, this
                // separator, then Fixes.
                append("\uff0c")
                append(item.title)
            }
            if (item.releaseDate.isNotBlank()) {
                append("\uff0c")
                append(item.releaseDate)
            }
        }
        // Keyed on state and item so recomposition reuses the lambda; a different item yields a
        // new one with its own version code.
        val onSelect: () -> Unit = remember(selectedVersionCode, item) {
            { selectedVersionCode.intValue = item.versionCode }
        }
        // Keyed on the text so the semantics block is rebuilt only when the text changes.
        val semanticsProperties: SemanticsPropertyReceiver.() -> Unit = remember(text) {
            { contentDescription = text }
        }
        EchoPlainListCard(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .combinedClickable(onClick = onSelect)
                .semantics(properties = semanticsProperties),
        ) {
            Text(text)
        }
    }
}
