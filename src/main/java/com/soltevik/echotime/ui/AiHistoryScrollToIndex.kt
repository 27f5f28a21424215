/*
 * Suspends while the pager animates to the page numbered index.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollAiHistoryToIndex(
    pagerState: PagerState,
    index: Int,
) {
    pagerState.animateScrollToPage(index)
}
