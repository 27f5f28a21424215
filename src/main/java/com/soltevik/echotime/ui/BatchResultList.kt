/*
 * Hosts a RecyclerView inside Compose whose items are composables rendered through
 * BatchRowsAdapter, with the header at adapter position 0 and data rows after it. Scroll position
 * and pixel offset live in caller-owned MutableIntState: they are read once when the view is
 * created to restore scrolling, and written back on every scroll event. On each recomposition the
 * update block passes the latest keys to the adapter, which diffs them, and hands the view to
 * onHost again.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

@Composable
fun BatchResultList(
    modifier: Modifier,
    position: MutableIntState,
    offset: MutableIntState,
    keys: List<String>,
    onHost: (View) -> Unit,
    header: @Composable () -> Unit,
    row: @Composable (Int) -> Unit,
) {
    // Parent context for every row's ComposeView, so rows compose as children of this composition
    // rather than as separate roots.
    val parentComposition = rememberCompositionContext()
    // rememberUpdatedState lets the adapter, created once by remember, always call the newest
    // header and row lambdas without being rebuilt.
    val currentHeaderContent by rememberUpdatedState(header)
    val currentRowContent by rememberUpdatedState(row)
    // Adapter position 0 is the header; data rows are shifted by one.
    val adapter = remember { BatchRowsAdapter(parentComposition) { index ->
        if (index == 0) {
            currentHeaderContent()
        } else {
            // Example: adapter position 3 renders row(2).
            currentRowContent(index - 1)
        }
    } }

    AndroidView(
        modifier = modifier.clipToBounds(),
        factory = { context ->
            RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                // With no animator, diff notifications from update apply without item animations.
                itemAnimator = null
                isVerticalScrollBarEnabled = false
                this.adapter = adapter
                // Keys are loaded before the scroll restore so the saved position refers to items
                // that exist.
                adapter.update(keys)
                val layout = layoutManager as LinearLayoutManager
                // The saved position counts adapter positions, so 0 means the header; the offset
                // is that item's top edge in pixels.
                layout.scrollToPositionWithOffset(
                    position.intValue,
                    offset.intValue,
                )
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                        val firstVisible = layout.findFirstVisibleItemPosition()
                        // A negative result means no item is laid out; returning keeps the last
                        // saved values.
                        if (firstVisible < 0) {
                            return
                        }

                        position.intValue = firstVisible
                        // The top is zero or negative when the item is partly scrolled off, so
                        // passing it back to scrollToPositionWithOffset restores the same pixel
                        // spot; 0 is used if the view is not found.
                        offset.intValue = layout.findViewByPosition(firstVisible)?.top ?: 0
                    }
                })
                onHost(this)
            }
        },
        update = { view ->
            adapter.update(keys)
            onHost(view)
        },
    )
}
