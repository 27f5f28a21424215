/*
 * Stores a grid-or-list choice for media items in shared preferences and shows the items either as
 * a three-column lazy grid or as a lazy column. rememberMediaGrid loads the stored flag into
 * Compose state, writes changes back, and listens for changes made elsewhere so each holder stays
 * in sync. MediaItems uses that state and publishes it through LocalMediaGrid for item content. On
 * each switch it scrolls the new layout to the item that was first visible in the old one.
 */
package com.soltevik.echotime.ui.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.edit

/** Shared media presentation state: true when items are shown as a grid. */
val LocalMediaGrid: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

@Composable
fun rememberMediaGrid(): MutableState<Boolean> {
    val context = LocalContext.current
    // The preferences object is remembered per context, so the listener and the writer below share
    // one instance.
    val prefs = remember(context) {
        context.getSharedPreferences("media_presentation", Context.MODE_PRIVATE)
    }
    // The starting value comes from the stored flag and is false, meaning list mode, when nothing
    // is stored yet.
    val state = remember(prefs) { mutableStateOf(prefs.getBoolean("grid", false)) }
    DisposableEffect(prefs) {
        // Writes to the same preference from other holders, such as another MediaItems, reach this
        // state through this listener.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPrefs, key ->
            if (key == "grid") state.value = sharedPrefs.getBoolean("grid", false)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The listener is removed when prefs changes or the composable leaves composition, so a
        // stale state is no longer updated.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // This also runs on first composition, which writes the loaded value back once; each later
    // toggle stores the new value.
    LaunchedEffect(state.value) {
        prefs.edit { putBoolean("grid", state.value) }
    }
    return state
}

/**
 * Vertical list/grid container. Provides a three-column grid mode, keeping the first
 * visible item anchored when switching layouts.
 */
@Composable
fun <T> MediaItems(
    items: List<T>,
    key: (T) -> String,
    listState: LazyListState,
    modifier: Modifier = Modifier,
    content: @Composable (Int, T) -> Unit,
) {
    val gridMode = rememberMediaGrid()
    val gridState = rememberLazyGridState()
    // This holds the layout that was active before the current one. On the first run it equals
    // gridMode, so no scroll happens.
    val previousMode = remember { mutableStateOf(gridMode.value) }
    LaunchedEffect(gridMode.value) {
        if (gridMode.value != previousMode.value && items.isNotEmpty()) {
            // The anchor is the key of the first visible item in the layout being left.
            val anchor = if (previousMode.value) {
                gridState.layoutInfo.visibleItemsInfo.firstOrNull()?.key
            } else {
                listState.layoutInfo.visibleItemsInfo.firstOrNull()?.key
            }
            val fallback = if (previousMode.value) {
                gridState.firstVisibleItemIndex
            } else {
                listState.firstVisibleItemIndex
            }
            // Example: with keys a, b, c, d and c shown first in the old layout, target is 2. If
            // the anchor key is not found, the old first visible index is clamped, so 7 with four
            // items becomes 3.
            val target = items.indexOfFirst { key(it) == anchor }.takeIf { it >= 0 }
                ?: fallback.coerceIn(items.indices)
            if (gridMode.value) gridState.scrollToItem(target) else listState.scrollToItem(target)
        }
        // This is updated after the scroll, so the next switch compares against this mode.
        previousMode.value = gridMode.value
    }
    CompositionLocalProvider(LocalMediaGrid provides gridMode.value) {
        if (gridMode.value) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                modifier = modifier,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Both layouts use the same keys, which lets an anchor key read from one layout be
                // found in items for the other.
                itemsIndexed(items, key = { _, item -> key(item) }) { index, item ->
                    content(index, item)
                }
            }
        } else {
            LazyColumn(state = listState, modifier = modifier) {
                itemsIndexed(items, key = { _, item -> key(item) }) { index, item ->
                    content(index, item)
                }
            }
        }
    }
}
