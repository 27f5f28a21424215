package com.soltevik.echotime.domain.model

// 收藏夹与其视频数量的组合
data class VideoCollectionWithCount(
    val collection: VideoCollection,
    val videoCount: Int
)
