/*
 * Defines the video home tabs. Each tab takes its label by position from
 * UiBrandRules.VIDEO_HOME_TAB_LABELS, so that list's order must match the order here.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.UiBrandRules

internal enum class VideoHomeTab(
    val label: String,
) {
    Videos(UiBrandRules.VIDEO_HOME_TAB_LABELS[0]),
    Collections(UiBrandRules.VIDEO_HOME_TAB_LABELS[1]),
    Cloud(UiBrandRules.VIDEO_HOME_TAB_LABELS[2]),
}
