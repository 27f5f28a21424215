/*
 * Outcomes of creating an album; only Created carries the new id.
 */
package com.soltevik.echotime.data.repository

/**
 * 创建相册结果
 */
sealed class CreateAlbumResult {
    data class Created(val albumId: Long) : CreateAlbumResult()
    /**
     * 相册名称为空
     */
    data object EmptyName : CreateAlbumResult()
    /**
     * 相册名称重复
     */
    data object DuplicateName : CreateAlbumResult()
}
