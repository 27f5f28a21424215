/*
 * Suspends while the pager animates to page 1, the second page.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollAiHistoryToSecondPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
