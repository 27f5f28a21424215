/*
 * Holds which bottom menu actions the detail screen shows and in what order, as an immutable value
 * where each edit returns a copy. Visibility and order are separate, so an action can keep its
 * place while hidden. Both are persisted as comma-separated stored names, and fromStored rebuilds
 * an instance from those strings against a photo or video default.
 */
package com.soltevik.echotime.domain.model

data class DetailBottomMenuSettings(
    val visibleActions: Set<DetailMenuAction>,
    val order: List<DetailMenuAction>,
) {
    fun isVisible(action: DetailMenuAction): Boolean = action in visibleActions

    fun setVisible(
        action: DetailMenuAction,
        visible: Boolean,
    ): DetailBottomMenuSettings {
        // Adding an action that is already visible, or removing a hidden one, leaves the set
        // unchanged; no limit on the count applies here, only when loading.
        return copy(
            visibleActions = if (visible) {
                visibleActions + action
            } else {
                visibleActions - action
            },
        )
    }

    fun moveUp(action: DetailMenuAction): DetailBottomMenuSettings {
        val index = order.indexOf(action)
        // This covers both an action missing from the order (index -1) and an action that is
        // already first, and returns the same instance.
        if (index <= 0) return this
        val reordered = order.toMutableList()
        reordered[index - 1] = action
        reordered[index] = order[index - 1]
        return copy(order = reordered)
    }

    fun moveDown(action: DetailMenuAction): DetailBottomMenuSettings {
        val index = order.indexOf(action)
        // Rejects -1 and the last index; with seven actions lastIndex is 6, so index 6 returns
        // unchanged.
        if (index !in 0 until order.lastIndex) return this
        val reordered = order.toMutableList()
        reordered[index + 1] = action
        reordered[index] = order[index + 1]
        return copy(order = reordered)
    }

    fun enabledStoredValue(): String {
        // Visible actions are written in menu order, and any action not in the order goes to the
        // end.
        return visibleActions.sortedBy { order.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
            .joinToString(",") { it.storedName }
    }

    fun orderStoredValue(): String {
        return order.joinToString(",") { it.storedName }
    }

    companion object {
        val photoDefaultOrder: List<DetailMenuAction> = listOf(
            DetailMenuAction.PhotoDescribe,
            DetailMenuAction.Share,
            DetailMenuAction.AddTo,
            DetailMenuAction.PhotoOcr,
            DetailMenuAction.Properties,
            DetailMenuAction.DeleteSource,
            DetailMenuAction.Remove,
        )

        val videoDefaultOrder: List<DetailMenuAction> = listOf(
            DetailMenuAction.PhotoDescribe,
            DetailMenuAction.Share,
            DetailMenuAction.AddTo,
            DetailMenuAction.Properties,
            DetailMenuAction.DeleteSource,
            DetailMenuAction.Remove,
        )

        val defaultVisible: Set<DetailMenuAction> = setOf(
            DetailMenuAction.PhotoDescribe,
            DetailMenuAction.Share,
            DetailMenuAction.AddTo,
        )

        fun photoDefault(): DetailBottomMenuSettings {
            return DetailBottomMenuSettings(
                visibleActions = defaultVisible,
                order = photoDefaultOrder,
            )
        }

        fun videoDefault(): DetailBottomMenuSettings {
            return DetailBottomMenuSettings(
                visibleActions = defaultVisible,
                order = videoDefaultOrder,
            )
        }

        fun fromStored(
            enabledValue: String?,
            orderValue: String?,
            defaultSettings: DetailBottomMenuSettings,
        ): DetailBottomMenuSettings {
            val defaultOrder = defaultSettings.order
            val storedOrder = parseActions(orderValue).ifEmpty { null } ?: emptyList()
            // With the video default, a stored "share,photoOcr" becomes Share, PhotoDescribe,
            // AddTo, Properties, DeleteSource, Remove, since distinct keeps stored positions first
            // and the filter drops PhotoOcr.
            val order = (storedOrder + defaultOrder)
                .distinct()
                .filter { it in defaultOrder }
            // Only the first three stored actions known to the default order stay visible.
            val visible = if (enabledValue != null) {
                // A stored but empty value gives no visible actions, while null falls back to the
                // default set.
                parseActions(enabledValue)
                    .filter { it in defaultOrder }
                    .take(3)
                    .toSet()
            } else {
                defaultSettings.visibleActions
            }
            return DetailBottomMenuSettings(
                visibleActions = visible,
                order = order,
            )
        }

        private fun parseActions(value: String?): List<DetailMenuAction> {
            // Names are trimmed before lookup, unknown names are dropped, and a repeated name
            // keeps its first position.
            return value.orEmpty()
                .split(",")
                .mapNotNull { DetailMenuAction.fromStoredName(it.trim()) }
                .distinct()
        }
    }
}
