/*
 * Function object that does no reordering itself; each action goes straight to
 * moveVideoDetailMenuActionDown on the view model.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.DetailMenuAction

internal class VideoDetailMenuActionMoveDown(
    private val viewModel: EchoTimeViewModel,
) : (DetailMenuAction) -> Unit {
    override fun invoke(action: DetailMenuAction) = viewModel.moveVideoDetailMenuActionDown(action)
}
