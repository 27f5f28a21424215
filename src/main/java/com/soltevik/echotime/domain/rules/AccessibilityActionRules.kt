/*
 * Supplies the fixed, ordered action label lists for photo items, video items, galleries and video
 * collections.
 */
package com.soltevik.echotime.domain.rules

object AccessibilityActionRules {
    fun photoItemActions(customAlbumMode: Boolean): List<String> =
        if (customAlbumMode) {
            listOf("AI 描述", "识别文字", "手动备注", "分享", "移动到", "移除", "删除")
        } else {
            listOf("AI 描述", "识别文字", "手动备注", "分享", "添加到", "删除")
        }

    fun videoItemActions(collectionMode: Boolean): List<String> =
        if (collectionMode) {
            listOf("AI 描述", "备注", "分享", "移动到", "移除", "删除")
        } else {
            listOf("AI 描述", "备注", "分享", "添加到", "删除")
        }

    fun galleryActions(): List<String> =
        listOf("打开图集", "打包分享", "移除图集", "移除图集并删除内部所有文件")

    fun videoCollectionActions(): List<String> =
        listOf("打开影集", "打包分享", "移除影集", "移除影集并删除内部所有文件")
}
