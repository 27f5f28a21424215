/*
 * Builds the multi-select action labels and decides whether an action is enabled. Photo and video
 * lists share one layout keyed on a mode flag, with the two single-item labels prepended only when
 * exactly one item is selected.
 */
package com.soltevik.echotime.domain.rules

object MultiSelectActionRules {
    fun actions(customAlbumMode: Boolean): List<String> {
        // The fixed count of 2 means the single-item labels are never included.
        return photoActions(customAlbumMode = customAlbumMode, selectedCount = 2)
    }

    fun photoActions(customAlbumMode: Boolean, selectedCount: Int): List<String> {
        val singleActions = if (selectedCount == 1) listOf("备注", "属性") else emptyList()
        return if (customAlbumMode) {
            singleActions + listOf("分享", "移动到", "移除", "删除")
        } else {
            singleActions + listOf("分享", "添加到", "删除")
        }
    }

    fun videoActions(collectionMode: Boolean, selectedCount: Int): List<String> {
        val singleActions = if (selectedCount == 1) listOf("备注", "属性") else emptyList()
        return if (collectionMode) {
            singleActions + listOf("分享", "移动到", "移除", "删除")
        } else {
            singleActions + listOf("分享", "添加到", "删除")
        }
    }

    fun actionEnabled(action: String, selectedCount: Int): Boolean {
        return when (action) {
            "备注", "属性" -> selectedCount == 1
            else -> selectedCount > 0
        }
    }
}
