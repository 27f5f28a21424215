/*
 * Maps the active photo or video filter to back-press behaviour and to whether tabs, filter
 * buttons and the root pager are shown. With no filter the root pager and its tabs are used. A
 * date or keyword filter forces the primary tab and hides the tabs, and back either reopens the
 * date filter or clears the filter.
 */
package com.soltevik.echotime.domain.rules

object FilterNavigationRules {
    enum class ActiveFilter {
        None,
        Date,
        Keyword,
    }

    enum class BackAction {
        Default,
        OpenDateFilter,
        ClearFilterToCurrentModule,
    }

    enum class MaterialType {
        Photo,
        Video,
    }

    /**
     * Back under a date filter opens the date filter again, a keyword filter is cleared, and with
     * no filter back keeps its default behaviour.
     */
    fun backAction(activeFilter: ActiveFilter): BackAction =
        when (activeFilter) {
            ActiveFilter.None -> BackAction.Default
            ActiveFilter.Date -> BackAction.OpenDateFilter
            ActiveFilter.Keyword -> BackAction.ClearFilterToCurrentModule
        }

    fun createPackageBackAction(activeFilter: ActiveFilter): BackAction = backAction(activeFilter)

    /**
     * If the date filter was opened from the result screen's back press, dismissing it clears the
     * filter; otherwise the default back behaviour applies.
     */
    fun createPackageDateFilterDismissAction(openedFromResultBack: Boolean): BackAction =
        if (openedFromResultBack) {
            BackAction.ClearFilterToCurrentModule
        } else {
            BackAction.Default
        }

    fun shouldShowClearFilter(activeFilter: ActiveFilter): Boolean = activeFilter != ActiveFilter.None

    fun shouldShowStatusText(activeFilter: ActiveFilter): Boolean = activeFilter != ActiveFilter.None

    fun clearFilterButtonDetail(materialType: MaterialType): String =
        when (materialType) {
            MaterialType.Photo -> "返回照片主页"
            MaterialType.Video -> "返回视频主页"
        }

    fun shouldShowKeywordHelperText(): Boolean = false

    /**
     * Tabs show only with no filter and no multi-select, and multi-select defaults to off.
     */
    fun shouldShowTopTabs(
        activeFilter: ActiveFilter,
        multiSelectActive: Boolean = false,
    ): Boolean = !multiSelectActive && activeFilter == ActiveFilter.None

    /**
     * With current tab 2, primary tab 0 and a keyword filter, this gives 0; with no filter it
     * stays 2.
     */
    fun rootPagerTabForActiveFilter(
        currentTabIndex: Int,
        primaryTabIndex: Int,
        activeFilter: ActiveFilter,
    ): Int =
        when (activeFilter) {
            ActiveFilter.None -> currentTabIndex
            ActiveFilter.Date,
            ActiveFilter.Keyword,
            -> primaryTabIndex
        }

    fun rootPagerTargetPage(
        selectedTabIndex: Int,
        primaryTabIndex: Int,
        activeFilter: ActiveFilter,
    ): Int = rootPagerTabForActiveFilter(currentTabIndex = selectedTabIndex, primaryTabIndex = primaryTabIndex, activeFilter = activeFilter)

    fun shouldUseRootPager(
        activeFilter: ActiveFilter,
        multiSelectActive: Boolean,
    ): Boolean = activeFilter == ActiveFilter.None

    fun rootPagerPageCount(
        showTopTabs: Boolean,
        tabCount: Int,
    ): Int = tabCount

    fun shouldShowFilterButton(multiSelectActive: Boolean): Boolean = !multiSelectActive

    fun shouldSyncRootPagerSelection(showTopTabs: Boolean): Boolean = showTopTabs
}
