/*
 * Holds the user-facing feedback texts for refresh, permission, sorting and gallery actions, plus
 * small checks that decide on a haptic or a refresh.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.media.PhotoAccessState
import com.soltevik.echotime.domain.model.SortOrder

object FeedbackRules {
    const val REFRESH_FAILED_MESSAGE = "刷新失败，请稍后重试"
    const val PHOTO_PERMISSION_GRANTED_MESSAGE = "已获得照片权限，正在加载图片"
    const val GALLERY_CREATE_AND_MOVE_SUCCESS_MESSAGE = "已新建图集并移动图片。"
    const val GALLERY_MOVE_SUCCESS_MESSAGE = "已移动到图集。"
    const val GALLERY_CREATE_AND_ADD_SUCCESS_MESSAGE = "已新建图集并添加图片。"
    const val GALLERY_ADD_SUCCESS_MESSAGE = "已添加到图集。"
    const val GALLERY_ALREADY_CONTAINS_PHOTO_MESSAGE = "图片已在该图集中。"

    fun sortChangedMessage(sortOrder: SortOrder): String =
        when (sortOrder) {
            SortOrder.NewestFirst -> "已按最近加入新到旧排序"
            SortOrder.OldestFirst -> "已按最近加入旧到新排序"
        }

    fun refreshSuccessMessage(cleanedExternalDeletes: Boolean): String =
        if (cleanedExternalDeletes) "刷新成功，已同步本地图片状态" else "刷新成功"

    /**
     * Matches exactly the two strings refreshSuccessMessage returns, so any edit to either text
     * there must be mirrored here or this check returns false.
     */
    fun shouldUseRefreshSuccessHaptic(message: String): Boolean =
        message == "刷新成功" || message == "刷新成功，已同步本地图片状态"

    /**
     * Refresh happens only for Full or Partial access; any other state skips it.
     */
    fun shouldRefreshAfterPermissionResult(accessState: PhotoAccessState): Boolean =
        accessState == PhotoAccessState.Full || accessState == PhotoAccessState.Partial
}
