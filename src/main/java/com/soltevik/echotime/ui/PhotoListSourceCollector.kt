/*
 * Reacts to emitted pairs of a source key and a key set, ignoring any pair not addressed to this
 * collector's source. An empty set leaves multi-select; a non-empty set enters it and replaces the
 * selection with the keys still present in the latest photo list.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.soltevik.echotime.domain.model.PhotoItem
import kotlinx.coroutines.flow.FlowCollector

internal class PhotoListSourceCollector<T>(
    private val sourceKind: String,
    private val sourceId: String,
    private val hapticFeedback: HapticFeedback,
    private val viewModel: EchoTimeViewModel,
    private val multiSelect: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
    private val latestPhotos: State<List<PhotoItem>>
) : FlowCollector<Pair<String, Set<String>>> {
    override suspend fun emit(value: Pair<String, Set<String>>) {
        val sourceKey = value.first
        val keys = value.second
        // The expected key is kind and id joined by a colon, so kind "album" with id "12" matches
        // only "album:12".
        if (sourceKey == sourceKind + ":" + sourceId) {
            if (keys.isEmpty()) {
                exitMultiSelect(
                    selectedKeys = selectedKeys,
                    hapticFeedback = hapticFeedback,
                    viewModel = viewModel,
                    multiSelect = multiSelect
                )
            } else {
                enterMultiSelect(
                    selectedKeys = selectedKeys,
                    hapticFeedback = hapticFeedback,
                    viewModel = viewModel,
                    multiSelect = multiSelect
                )
                // Read at emit time; keys {p1, p9} against photos {p1, p2} select only {p1}.
                val availableKeys = latestPhotos.value.map { it.photoKey }.toSet()
                updateSelection(
                    selectedKeys = selectedKeys,
                    hapticFeedback = hapticFeedback,
                    newKeys = keys.intersect(availableKeys)
                )
            }
        }
    }
}
