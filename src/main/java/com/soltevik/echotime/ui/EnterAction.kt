/*
 * Binds the candidate photos, the selection state and the multi-select state into a no-argument
 * callback that calls enter with them.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.PhotoItem

private class EnterAction(
    private val candidates: List<PhotoItem>,
    private val selected: MutableState<Set<String>>,
    private val multi: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = enter(candidates, selected, multi)
}
