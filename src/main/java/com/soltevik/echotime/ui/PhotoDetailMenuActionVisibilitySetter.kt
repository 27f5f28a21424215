/*
 * Two-argument callback that hands a detail menu action and its visibility flag, unchanged, to
 * setPhotoDetailMenuActionVisible on the view model.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.DetailMenuAction

internal class PhotoDetailMenuActionVisibilitySetter(
    private val viewModel: EchoTimeViewModel,
) : (DetailMenuAction, Boolean) -> Unit {
    override fun invoke(action: DetailMenuAction, visible: Boolean) {
        viewModel.setPhotoDetailMenuActionVisible(action, visible)
    }
}
