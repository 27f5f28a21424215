/*
 * Suspends while the pager animates back to page 0.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollAiHistoryToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
