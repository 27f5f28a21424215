/*
 * Function object that does no reordering itself; each action goes straight to
 * movePhotoDetailMenuActionUp on the view model.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.DetailMenuAction

internal class PhotoDetailMenuActionMoveUp(
    private val viewModel: EchoTimeViewModel,
) : (DetailMenuAction) -> Unit {
    override fun invoke(action: DetailMenuAction) = viewModel.movePhotoDetailMenuActionUp(action)
}
