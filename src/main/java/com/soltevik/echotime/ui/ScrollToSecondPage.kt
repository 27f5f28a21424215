/*
 * Suspends while the pager animates to page 1, so call it from a coroutine.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToSecondPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
