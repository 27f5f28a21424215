/*
 * Decides when the bottom bar is visible, whether tapping a root tab navigates, how tab navigation
 * is set up, and what back does on root routes.
 */
package com.soltevik.echotime.domain.rules

object NavigationChromeRules {
    private val topLevelRoutes: Set<String> = setOf("album", "video", "mine")

    enum class RootBackAction {
        Default,
        FinishApp
    }

    fun shouldShowBottomNavigation(
        route: String?,
        rootSelectionActive: Boolean = false,
        rootFilterActive: Boolean = false
    ): Boolean {
        // A null or unknown route is never in the set, so the bar is hidden. It is also hidden
        // while selection or filtering is active.
        return route in topLevelRoutes && !rootSelectionActive && !rootFilterActive
    }

    fun shouldNavigateRoot(currentRoute: String?, targetRoute: String): Boolean {
        return currentRoute != targetRoute
    }

    fun rootTabNavigationConfig(): RootTabNavigationConfig {
        return RootTabNavigationConfig(
            launchSingleTop = true,
            restoreState = false,
            saveState = false,
            transitionMillis = 0
        )
    }

    /**
     * "album" falls through to Default, so only "video" and "mine" finish the app.
     */
    fun rootBackAction(route: String?): RootBackAction {
        return when (route) {
            "video", "mine" -> RootBackAction.FinishApp
            else -> RootBackAction.Default
        }
    }

    /**
     * True for any index above 0; index 0 and negative values give false.
     */
    fun shouldReturnToPrimaryTopTab(selectedIndex: Int): Boolean {
        return selectedIndex > 0
    }
}
