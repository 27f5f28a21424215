/*
 * Function object that does no reordering itself; each action goes straight to
 * moveVideoDetailMenuActionUp on the view model.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.DetailMenuAction

internal class VideoDetailMenuActionMoveUp(
    private val viewModel: EchoTimeViewModel,
) : (DetailMenuAction) -> Unit {
    override fun invoke(action: DetailMenuAction) = viewModel.moveVideoDetailMenuActionUp(action)
}
