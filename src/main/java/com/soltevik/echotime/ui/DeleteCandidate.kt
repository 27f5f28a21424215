package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.PhotoItem

/** 删除前确认窗口使用的候选结构。 */
data class DeleteCandidate(
    val photos: List<PhotoItem>,
    val albumIdToRemove: Long? = null,
    val title: String,
    val message: String,
    val confirmText: String,
    val afterDelete: (() -> Unit)? = null
)
