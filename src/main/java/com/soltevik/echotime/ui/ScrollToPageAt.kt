/*
 * Suspends while the pager animates to the given page, so call it from a coroutine.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPageAt(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
