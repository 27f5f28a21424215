/*
 * A flow collector for selections tagged with a screen key, which for the black-review key
 * replaces the selection with the given keys and turns multi-select on.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SelectionUpdateCollector<T>(
    private val selected: MutableState<Set<String>>,
    private val multi: MutableState<Boolean>,
) : FlowCollector<Pair<String, Set<String>>> {
    override suspend fun emit(value: Pair<String, Set<String>>) {
        val (screenKey, keys) = value
        // Only selections handed back for the black-photo review apply here
        if (screenKey == "black-review") {
            // Other keys leave both states untouched, and an empty key set still turns
            // multi-select on.
            selected.value = keys
            multi.value = true
        }
    }
}
