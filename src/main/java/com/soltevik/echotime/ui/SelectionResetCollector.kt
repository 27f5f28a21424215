/*
 * A flow collector that ignores the value of each emitted set and on every emission clears the
 * selection and leaves multi-select mode.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SelectionResetCollector<T>(
    private val selected: MutableState<Set<String>>,
    private val multi: MutableState<Boolean>,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Clearing happens for any value, including an empty set.
        selected.value = emptySet()
        multi.value = false
    }
}
