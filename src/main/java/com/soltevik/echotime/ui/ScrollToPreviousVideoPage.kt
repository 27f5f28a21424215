/*
 * Jumps the video pager, without animation, to the page before the given index.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousVideoPage(
    videoPagerState: PagerState,
    index: Int
) {
    videoPagerState.scrollToPage(index - 1)
}
