/*
 * Builds a photo row's tap handler. In multi-select mode a tap flips the photo's membership in the
 * selected key set, with haptics and an accessibility announcement. Otherwise the photo goes
 * through validateSinglePhoto, whose callback navigates to that photo's detail route. The class
 * wraps the closure as an invokable object.
 */
package com.soltevik.echotime.ui

import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.MultiSelectModeRules

import kotlinx.coroutines.CoroutineScope

private fun photoTapAction(
    selected: Boolean,
    photo: PhotoItem,
    view: View,
    multiSelect: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    hapticFeedback: HapticFeedback,
    navController: NavHostController,
    sourceKind: String,
    sourceId: String,
    scope: CoroutineScope,
    viewModel: EchoTimeViewModel,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
): () -> Unit = {
    if (multiSelect.value) {
        // selected is the value captured when the handler was built, not read from selectedKeys;
        // for example, selected=true gives shouldSelect=false, and the key is removed.
        val shouldSelect = !selected
        updateSelection(
            hapticFeedback,
            selectedKeys,
            if (shouldSelect) selectedKeys.value + photo.photoKey else selectedKeys.value - photo.photoKey,
        )
        // The announcement describes the state just applied, not the previous one.
        view.announceForAccessibility(MultiSelectModeRules.selectionToggleAnnouncement(shouldSelect))
    } else {
        // Navigation is left to the callback, which uses the photo that validateSinglePhoto hands
        // back rather than the tapped one.
        validateSinglePhoto(scope, viewModel, onShowInfoDialog, photo) {
            navController.navigate(photoRoute("detail", sourceKind, sourceId, it.photoKey))
        }
    }
}

/**
 * The row's tap as the class PhotoListItemContent builds; it runs photoTapAction.
 */
internal class PhotoTapAction(
    selected: Boolean,
    item: PhotoItem,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
    multiSelect: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    haptics: HapticFeedback,
    navController: NavHostController,
    sourceKind: String,
    sourceId: String,
    scope: CoroutineScope,
    viewModel: EchoTimeViewModel,
    view: View,
) : () -> Unit {
    /**
     * photoTapAction takes its arguments in a different order from this constructor, with view
     * third and onShowInfoDialog last.
     */
    private val action = photoTapAction(
        selected, item, view, multiSelect, selectedKeys, haptics, navController, sourceKind, sourceId, scope, viewModel, onShowInfoDialog,
    )

    override fun invoke() = action()
}
