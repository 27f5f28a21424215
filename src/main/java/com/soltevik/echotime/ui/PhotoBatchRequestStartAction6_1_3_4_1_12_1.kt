/*
 * Two-index callback that passes startIndex and endIndex, together with the captured strategy,
 * controller, pending-start state and consent state, to photoBatchDialogRequestStart.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

private class PhotoBatchRequestStartAction6_1_3_4_1_12_1(private val strategy: String, private val controller: PhotoBatchController, private val pendingStart: MutableState<Pair<Int, Int>?>, private val consent: MutableState<Boolean>) : Function2<Int, Int, Unit> {
    override fun invoke(startIndex: Int, endIndex: Int) {
        photoBatchDialogRequestStart(strategy, controller, pendingStart, consent, startIndex, endIndex)
    }
}
