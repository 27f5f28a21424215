/*
 * Navigates the given controller to the captured collection's detail route on each call.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

// 闭包回调：打开视频收藏集详情页。
internal class OpenCollectionCallback(
    private val navController: NavHostController,
    private val collection: VideoCollectionWithCount,
) : () -> Unit {
    override fun invoke() {
        // The id is appended as is, so id 7 yields customVideoCollection/7.
        navController.navigate("customVideoCollection/" + collection.collection.collectionId)
    }
}
