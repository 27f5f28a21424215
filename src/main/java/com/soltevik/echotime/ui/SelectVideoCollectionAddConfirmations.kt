/*
 * A no-argument action that, when invoked, calls
 * selectVideoCollectionRequestAddConfirmationsIfNeeded with the values it was built with. These
 * are the time, name, confirm callback, pending video-collection selection, UI state and the map,
 * which is passed as names, plus two shared mutable states. Holding them here lets the request be
 * passed around as a plain () -> Unit.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

internal class SelectVideoCollectionAddConfirmations(
    private val timeMillis: Long,
    private val name: String,
    private val onConfirm: () -> Unit,
    private val selection: PendingVideoCollectionSelection,
    private val state: EchoTimeUiState,
    private val map: Map<String, String>,
    private val firstState: MutableState<Any?>,
    private val secondState: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        selectVideoCollectionRequestAddConfirmationsIfNeeded(
            timeMillis = timeMillis,
            name = name,
            onConfirm = onConfirm,
            selection = selection,
            state = state,
            names = map,
            firstState = firstState,
            secondState = secondState,
        )
    }
}
