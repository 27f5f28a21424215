/*
 * Adapts a list of string keys to RecyclerView items that are each a ComposeView composing
 * content(index) inside the given parent composition. update prepends the header entry to the
 * caller's rows and uses DiffUtil to send insert, remove and move notifications. Stable ids come
 * from a map that gives each key the next counter value the first time it is asked for, so a key
 * keeps its id across updates. Binding only writes the holder's snapshot state, which recomposes
 * existing content instead of calling setContent again.
 */
package com.soltevik.echotime.ui

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

internal class BatchRowsAdapter(
    private val parent: CompositionContext,
    private val content: @Composable (Int) -> Unit,
) : RecyclerView.Adapter<BatchRowsAdapter.Holder>() {
    /**
     * Holds only the header entry until the first update, so the item count starts at 1.
     */
    private var keys: List<String> = listOf("")
    /**
     * Ids are never removed, so the map grows with every distinct key seen.
     */
    private val ids = mutableMapOf<String, Long>("" to 0L)

    init {
        setHasStableIds(true)
    }

    override fun getItemCount() = keys.size

    /**
     * Example: a new key seen while the map has 3 entries gets id 3.
     */
    override fun getItemId(position: Int) =
        ids.getOrPut(keys[position]) { ids.size.toLong() }

    override fun onCreateViewHolder(parentView: ViewGroup, viewType: Int): Holder {
        val view = ComposeView(parentView.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setParentCompositionContext(this@BatchRowsAdapter.parent)
        }
        // key(holder.key) discards the content's remembered state when a recycled holder is bound
        // to a different key.
        return Holder(view).also { holder ->
            holder.view.setContent { key(holder.key) { content(holder.index) } }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.key = keys[position]
        holder.index = position
    }

    fun update(rows: List<String>) {
        // The leading empty key stands for the header row.
        val next = listOf("") + rows
        // Equal lists skip diffing and send no notifications.
        if (next == keys) return
        val previous = keys
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = previous.size
            override fun getNewListSize() = next.size
            override fun areItemsTheSame(old: Int, new: Int) = previous[old] == next[new]
            override fun areContentsTheSame(old: Int, new: Int) = old == new
        })
        // keys is replaced before dispatching so the item count the RecyclerView reads matches the
        // notifications.
        keys = next
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Header and rows use separate view types, so recycled holders are not swapped between them.
     */
    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    /**
     * key and index are snapshot state read inside content, so assigning them in onBindViewHolder
     * triggers recomposition.
     */
    class Holder(val view: ComposeView) : RecyclerView.ViewHolder(view) {
        var key by mutableStateOf("")
        var index by mutableIntStateOf(0)
    }
}
