/*
 * Picks window and pane titles for accessibility. Root routes use the fixed app title for the
 * window and have no pane title. Other routes use their trimmed title and fall back to the app
 * title when it is blank.
 */
package com.soltevik.echotime.domain.rules

object PageAccessibilityRules {
    const val APP_WINDOW_TITLE = ""

    fun appWindowTitle(title: String, isRootRoute: Boolean): String {
        if (isRootRoute) return APP_WINDOW_TITLE
        return appRoutePaneTitle(title, false) ?: APP_WINDOW_TITLE
    }

    fun appRoutePaneTitle(title: String, isRootRoute: Boolean): String? {
        if (isRootRoute) return null
        return title.trim().takeIf { it.isNotEmpty() }
    }

    fun photoDetailPaneTitle(photoNumber: Int): String {
        return numberedDetailPaneTitle("", photoNumber)
    }

    fun videoDetailPaneTitle(videoNumber: Int): String {
        return numberedDetailPaneTitle("", videoNumber)
    }

    private fun numberedDetailPaneTitle(baseTitle: String, number: Int): String {
        // Numbers of zero or below leave the base title unnumbered. Positive numbers are appended
        // with no separator.
        return if (number > 0) "$baseTitle$number" else baseTitle
    }
}
