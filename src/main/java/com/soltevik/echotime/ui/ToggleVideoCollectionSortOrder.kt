/*
 * Forwards each call, with no arguments, to the view model's collection sort-order toggle.
 */
package com.soltevik.echotime.ui

// 闭包回调：视频收藏集排序切换。
internal class ToggleVideoCollectionSortOrder(private val viewModel: EchoTimeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleVideoCollectionSortOrder()
    }
}
