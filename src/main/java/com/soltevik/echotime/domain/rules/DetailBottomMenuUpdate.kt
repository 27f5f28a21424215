/*
 * Result of setVisibleWithLimit: the new settings plus the action pushed to overflow, or null.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import com.soltevik.echotime.domain.model.DetailMenuAction

data class DetailBottomMenuUpdate(
    val settings: DetailBottomMenuSettings,
    val movedToMore: DetailMenuAction?,
)
