/*
 * Collects constants for the app's appearance: hex colour strings, dp sizes as plain Ints, title
 * and tab labels, and icon references. It also has one helper that formats the version line.
 * Everything except currentVersionText is a fixed value.
 */
package com.soltevik.echotime.domain.rules

object UiBrandRules {
    /**
     * Colours are six-digit #RRGGBB strings with no alpha channel. BUBBLE_HEX and TEXT_PRIMARY_HEX
     * hold the same value.
     */
    const val APP_BACKGROUND_HEX = "#F6F8FB"
    const val PRIMARY_BLUE_HEX = "#123B67"
    const val PRIMARY_DARK_HEX = "#0B2745"
    const val PRIMARY_SOFT_HEX = "#E7F0FF"
    const val SURFACE_HEX = "#FFFFFF"
    const val SURFACE_RAISED_HEX = "#FBFCFE"
    const val SURFACE_ALT_HEX = "#F0F4F9"
    const val THUMBNAIL_HEX = "#ECEFF4"
    const val BUBBLE_HEX = "#172033"
    const val BORDER_HEX = "#D6DDE8"
    const val TEXT_PRIMARY_HEX = "#172033"
    const val TEXT_SECONDARY_HEX = "#526072"
    const val SELECTION_SOFT_HEX = "#DDEBFF"
    const val DANGER_HEX = "#9B1C1C"
    const val SUCCESS_HEX = "#2F6F63"

    /**
     * These are bare Int counts with no unit attached; only the _DP name marks them as dp.
     */
    const val PAGE_HORIZONTAL_PADDING_DP = 16
    const val SECTION_GAP_DP = 12
    const val COMPACT_GAP_DP = 8
    const val PANEL_RADIUS_DP = 14
    const val BUTTON_RADIUS_DP = 12
    const val TOP_BAR_MIN_HEIGHT_DP = 64
    const val BOTTOM_ACTION_MIN_HEIGHT_DP = 56
    const val DIALOG_MAX_HEIGHT_DP = 420
    const val STATE_PANEL_HORIZONTAL_PADDING_DP = 24
    const val CARD_CONTENT_PADDING_DP = 12
    const val MEDIA_THUMBNAIL_SIZE_DP = 72
    const val MEDIA_ROW_MIN_HEIGHT_DP = 104
    const val BOTTOM_ACTION_HORIZONTAL_SCROLL = true
    const val BOTTOM_ACTION_SINGLE_LINE = true

    const val PHOTO_HOME_TITLE = "照片"
    const val VIDEO_HOME_TITLE = "视频"
    /**
     * Each tab list is ordered, and its first entry repeats the matching home title.
     */
    val PHOTO_HOME_TAB_LABELS = listOf("照片", "图集", "云图集")
    val VIDEO_HOME_TAB_LABELS = listOf("视频", "影集", "云视频")
    val BOTTOM_TAB_LABELS = listOf("照片", "视频", "我的")

    const val ICON_SOURCE_PATH = "branding/echotime-icon-source.svg"
    const val LAUNCHER_ICON_RESOURCE = "@mipmap/ic_launcher"
    const val ROUND_LAUNCHER_ICON_RESOURCE = "@mipmap/ic_launcher_round"

    fun currentVersionText(versionName: String): String {
        // Trimming first means whitespace-only input gets the unknown-version text rather than an
        // empty version.
        val cleanVersion = versionName.trim()
        return if (cleanVersion.isBlank()) "当前版本：未知" else "当前版本：$cleanVersion"
    }
}
