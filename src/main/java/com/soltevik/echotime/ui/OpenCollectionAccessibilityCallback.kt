/*
 * Navigates to the detail route of the captured collection when invoked.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

// 闭包回调：打开视频收藏集详情页。
internal class OpenCollectionAccessibilityCallback(
    private val navController: NavHostController,
    private val collection: VideoCollectionWithCount,
) : () -> Unit {
    override fun invoke() {
        // The route is the prefix plus the raw id, so id 7 gives customVideoCollection/7.
        navController.navigate("customVideoCollection/" + collection.collection.collectionId)
    }
}
