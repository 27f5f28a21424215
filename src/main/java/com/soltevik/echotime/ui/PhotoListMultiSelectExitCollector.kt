/*
 * Collects emitted key sets and leaves multi-select when every emitted key is already selected.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.flow.FlowCollector

internal class PhotoListMultiSelectExitCollector<T>(
    private val selectedKeys: MutableState<Set<String>>,
    private val hapticFeedback: HapticFeedback,
    private val viewModel: EchoTimeViewModel,
    private val multiSelect: MutableState<Boolean>
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // containsAll is true for an empty set, so an empty emission always exits; with {a, b}
        // selected, {a} exits but {a, c} does not.
        if (selectedKeys.value.containsAll(value)) {
            exitMultiSelect(
                selectedKeys = selectedKeys,
                hapticFeedback = hapticFeedback,
                viewModel = viewModel,
                multiSelect = multiSelect,
                clearSelection = false
            )
        }
    }
}
