/*
 * Suspends while the pager animates to page 0, so call it from a coroutine.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
