/*
 * Derives share details from the chosen photos and videos: a count, a summary label, ordered
 * package items and a material type. Each value is a getter, so it is recomputed from the two
 * lists on every read.
 */
package com.soltevik.echotime.ui

import android.net.Uri
import com.soltevik.echotime.data.share.SharePackageItem
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.SharePackageRules

/** Photo and video assets selected for sharing. */
internal data class ShareRequest(
    val photos: List<PhotoItem> = emptyList(),
    val videos: List<VideoItem> = emptyList(),
) {
    /**
     * Sums both lists; for example, 3 photos and 2 videos give 5.
     */
    val itemCount: Int get() = photos.size + videos.size

    /** Human-readable summary of the selected material, including an empty selection. */
    val materialSummary: String
        get() = when {
            photos.isNotEmpty() && videos.isNotEmpty() -> "${photos.size}张图片、${videos.size}个视频"
            photos.isNotEmpty() -> "${photos.size}张图片"
            videos.isNotEmpty() -> "${videos.size}个视频"
            else -> "0个素材"
        }

    /** Maps selected photos, then videos, to share package items. */
    fun toPackageItems(): List<SharePackageItem> = photos.map {
        // Photos are mapped first, so the package lists all photos and then all videos.
        SharePackageItem(it.displayName, Uri.parse(it.contentUri), it.size)
    } + videos.map {
        SharePackageItem(it.displayName, Uri.parse(it.contentUri), it.size)
    }

    val packageMaterialType: SharePackageRules.PackageMaterialType
        get() = when {
            // A type is Photo or Video only when the other list is empty; a mixed selection and an
            // empty one both fall through to Material.
            photos.isNotEmpty() && videos.isEmpty() -> SharePackageRules.PackageMaterialType.Photo
            videos.isNotEmpty() && photos.isEmpty() -> SharePackageRules.PackageMaterialType.Video
            else -> SharePackageRules.PackageMaterialType.Material
        }
}
