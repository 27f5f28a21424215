/*
 * Home tabs take their labels by position 0 to 2 from PHOTO_HOME_TAB_LABELS, which needs three
 * entries.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.UiBrandRules

internal enum class AlbumHomeTab(val label: String) {
    Photos(UiBrandRules.PHOTO_HOME_TAB_LABELS[0]),
    Albums(UiBrandRules.PHOTO_HOME_TAB_LABELS[1]),
    Cloud(UiBrandRules.PHOTO_HOME_TAB_LABELS[2])
}
