/*
 * Wraps one video collection choice as a no-argument callback that forwards its captured id, name,
 * pending selection, UI state and confirmation map to the shared request helper.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

// 选择视频合辑后，按需继续请求补录确认。
class SelectVideoCollectionConfirmationAction(
    private val id: Long,
    private val name: String,
    private val onConfirm: () -> Unit,
    private val selection: PendingVideoCollectionSelection?,
    private val state: EchoTimeUiState,
    private val confirmations: Map<Long, Boolean>,
    private val dialogState: MutableState<VideoSongAddConfirmation?>,
    private val confirmedState: MutableState<PendingVideoCollectionSelection?>
) : () -> Unit {
    override fun invoke() {
        // Both dialog and confirmed state go in as MutableState, so the helper can update them;
        // the arguments keep their declaration order.
        selectVideoCollectionRequestAddConfirmationsIfNeeded(
            id,
            name,
            onConfirm,
            selection,
            state,
            confirmations,
            dialogState,
            confirmedState
        )
    }
}
