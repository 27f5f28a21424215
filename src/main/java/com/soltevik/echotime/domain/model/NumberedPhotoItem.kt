package com.soltevik.echotime.domain.model

/**
 * 带展示序号和标签的照片项。
 */
data class NumberedPhotoItem(
    val number: Int,
    val label: String,
    val photo: PhotoItem
)
