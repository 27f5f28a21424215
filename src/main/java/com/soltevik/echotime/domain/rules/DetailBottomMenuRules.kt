/*
 * Splits detail-screen menu actions into up to three buttons and an overflow list, and edits
 * visibility under that cap. Available lists come from the photo or video helper, filtered by
 * membership, and visibleActions and moreActions split settings.order against such a list.
 * setVisibleWithLimit returns new settings plus any action it displaced.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import com.soltevik.echotime.domain.model.DetailMenuAction
import com.soltevik.echotime.domain.model.DetailMenuMediaType

object DetailBottomMenuRules {
    const val MAX_VISIBLE_ACTIONS = 3

    fun defaultSettings(mediaType: DetailMenuMediaType): DetailBottomMenuSettings =
        when (mediaType) {
            DetailMenuMediaType.Photo -> DetailBottomMenuSettings.photoDefault()
            DetailMenuMediaType.Video -> DetailBottomMenuSettings.videoDefault()
        }

    fun restoreDefault(
        settings: DetailBottomMenuSettings,
        mediaType: DetailMenuMediaType,
    ): DetailBottomMenuSettings = defaultSettings(mediaType)

    /**
     * Remove survives only when inAlbum is true, and all other actions keep the default photo
     * order.
     */
    fun availablePhotoActions(inAlbum: Boolean): List<DetailMenuAction> =
        DetailBottomMenuSettings.photoDefaultOrder.filter { action ->
            action != DetailMenuAction.Remove || inAlbum
        }

    fun availableVideoActions(inCollection: Boolean): List<DetailMenuAction> =
        DetailBottomMenuSettings.videoDefaultOrder.filter { action ->
            action != DetailMenuAction.Remove || inCollection
        }

    /**
     * Follows settings.order and keeps only actions that are both available and marked visible;
     * for example, order A,B,C,D with all of them visible gives A,B,C.
     */
    fun visibleActions(
        settings: DetailBottomMenuSettings,
        availableActions: List<DetailMenuAction>,
    ): List<DetailMenuAction> =
        settings.order
            .filter { action -> action in availableActions && action in settings.visibleActions }
            .take(MAX_VISIBLE_ACTIONS)

    fun moreActions(
        settings: DetailBottomMenuSettings,
        availableActions: List<DetailMenuAction>,
    ): List<DetailMenuAction> {
        // Actions marked visible but cut off by the cap, like D above, fall into this list.
        val visibleSet = visibleActions(settings, availableActions).toSet()
        return settings.order.filter { action ->
            action in availableActions && action !in visibleSet
        }
    }

    fun setVisibleWithLimit(
        settings: DetailBottomMenuSettings,
        action: DetailMenuAction,
        visible: Boolean,
    ): DetailBottomMenuUpdate {
        if (!visible) {
            return DetailBottomMenuUpdate(settings = settings.setVisible(action, false), movedToMore = null)
        }
        if (action in settings.visibleActions) {
            return DetailBottomMenuUpdate(settings = settings, movedToMore = null)
        }

        // Once the limit is reached, the last visible action in order makes room for the new one.
        val orderedVisible = settings.order.filter { it in settings.visibleActions }
        // With the cap of 3, visible A,B,C in order A,B,C,D and enabling D drops C as movedToMore;
        // with fewer than three visible, nothing is dropped.
        val replaced = orderedVisible.takeIf { it.size >= MAX_VISIBLE_ACTIONS }?.lastOrNull()
        val newVisible = settings.visibleActions
            .minus(listOfNotNull(replaced).toSet())
            .plus(action)

        return DetailBottomMenuUpdate(
            settings = settings.copy(visibleActions = newVisible),
            movedToMore = replaced,
        )
    }
}
