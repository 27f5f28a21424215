/*
 * Supplies the projections and selection for loading videos from MediaStore. The caller runs a
 * primary query over the Video collection first. It then asks shouldUseFilesFallback whether to
 * repeat the query over the Files collection, using filesProjection and the selection pair.
 */
package com.soltevik.echotime.domain.rules

import android.provider.MediaStore

/**
 * 视频列表查询规则。
 *
 * Files 兜底查询按 `media_type = VIDEO` 或 `mime_type LIKE 'video/%'` 判定视频。
 */
object VideoQueryRules {
    /**
     * Each ? binds in order to FILES_VIDEO_SELECTION_ARGS: first the video media-type code as a
     * string, then the MIME prefix pattern.
     */
    const val FILES_VIDEO_SELECTION = "media_type = ? OR mime_type LIKE ?"
    val FILES_VIDEO_SELECTION_ARGS = arrayOf(
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
        "video/%",
    )

    fun primaryProjection(includeVolumeName: Boolean): Array<String> =
        buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.Video.Media.DATE_TAKEN)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            add(MediaStore.MediaColumns.DATE_ADDED)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.Video.Media.DURATION)
            add(MediaStore.MediaColumns.WIDTH)
            add(MediaStore.MediaColumns.HEIGHT)
            // This is appended last, so the fixed columns keep the same positions whether or not
            // it is requested.
            if (includeVolumeName) add(MediaStore.MediaColumns.VOLUME_NAME)
        }.toTypedArray()

    /**
     * Unlike primaryProjection, this has no DATE_TAKEN or DURATION, so fallback rows never carry
     * those columns.
     */
    fun filesProjection(includeVolumeName: Boolean): Array<String> =
        buildList {
            add(MediaStore.Files.FileColumns._ID)
            add(MediaStore.Files.FileColumns.DISPLAY_NAME)
            add(MediaStore.Files.FileColumns.DATE_MODIFIED)
            add(MediaStore.Files.FileColumns.DATE_ADDED)
            add(MediaStore.Files.FileColumns.SIZE)
            add(MediaStore.Files.FileColumns.MIME_TYPE)
            add(MediaStore.Files.FileColumns.WIDTH)
            add(MediaStore.Files.FileColumns.HEIGHT)
            if (includeVolumeName) add(MediaStore.Files.FileColumns.VOLUME_NAME)
        }.toTypedArray()

    /**
     * 首选 Video 集合查询失败或返回空结果时，改用 Files 兜底查询。
     */
    fun shouldUseFilesFallback(
        primaryQueryFailed: Boolean,
        primaryResultCount: Int,
    ): Boolean = primaryQueryFailed || primaryResultCount == 0
}
