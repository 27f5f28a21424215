/*
 * Builds the label/value lines of a photo or video property sheet, including file size, resolution
 * and times. Text fields that are blank, and sizes or resolutions that are missing, show "未知".
 * Time lines are instead left out whenever MediaTimeRules.trustedMillis rejects the value, so the
 * list length varies. Times are formatted in the device's default zone with a fixed Chinese
 * pattern.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object MediaPropertyRules {
    private val timeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日 HH点mm分ss秒")

    fun photoProperties(photo: PhotoItem): List<MediaPropertyLine> {
        return buildList {
            add(MediaPropertyLine("文件名", photo.displayName.ifBlank { "未知" }))
            add(MediaPropertyLine("类型", "图片"))
            add(MediaPropertyLine("大小", fileSizeText(photo.size)))
            add(MediaPropertyLine("分辨率", resolutionText(photo.width, photo.height)))
            // Capture time comes from bestPhotoDisplayTime; the added time falls back to
            // firstSeenAt when dateAdded is not trusted.
            addTimeLine("拍摄时间", MediaTimeRules.bestPhotoDisplayTime(photo))
            addTimeLine(
                "加入时间",
                MediaTimeRules.trustedMillis(photo.dateAdded)
                    ?: MediaTimeRules.trustedMillis(photo.firstSeenAt)
            )
            addTimeLine("修改日期", photo.dateModified)
            add(MediaPropertyLine("MIME 类型", photo.mimeType.ifBlank { "未知" }))
            add(MediaPropertyLine("系统文件夹", photo.bucketName.ifBlank { "未知" }))
        }
    }

    fun videoProperties(video: VideoItem): List<MediaPropertyLine> {
        return buildList {
            add(MediaPropertyLine("文件名", video.displayName.ifBlank { "未知" }))
            add(MediaPropertyLine("类型", "视频"))
            add(MediaPropertyLine("大小", fileSizeText(video.size)))
            add(MediaPropertyLine("分辨率", resolutionText(video.width, video.height)))
            addTimeLine("拍摄时间", video.dateTaken)
            addTimeLine("加入时间", video.dateAdded)
            addTimeLine("修改日期", video.dateModified)
            add(MediaPropertyLine("视频时长", VideoListRules.durationText(video.durationMillis)))
            add(MediaPropertyLine("MIME 类型", video.mimeType.ifBlank { "未知" }))
            add(MediaPropertyLine("系统文件夹", video.bucketName.ifBlank { "未知" }))
        }
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches GB, so 1536 bytes gives
     * "1.5 KB" and 2048 gives "2 KB". Zero or negative sizes give "未知".
     */
    fun fileSizeText(bytes: Long): String {
        if (bytes <= 0L) return "未知"
        val units = listOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var unitIndex = 0
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex++
        }
        val rounded = value.toLong()
        // toLong truncates, so only values just above a whole number drop the decimal; 1.97 prints
        // as "2.0". String.format uses the default locale, so the decimal separator can differ by
        // device.
        val number = if (abs(value - rounded) < 0.05) rounded.toString() else String.format("%.1f", value)
        return "$number ${units[unitIndex]}"
    }

    fun resolutionText(width: Int?, height: Int?): String {
        // Both dimensions must be present and positive, otherwise the text is "未知".
        return if (width != null && height != null && width > 0 && height > 0) {
            "$width × $height"
        } else {
            "未知"
        }
    }

    fun timeText(millis: Long?): String {
        // Validates again so that direct callers, not only addTimeLine, get "未知" for untrusted
        // times.
        val validMillis = MediaTimeRules.trustedMillis(millis)
        return if (validMillis != null) {
            Instant.ofEpochMilli(validMillis).atZone(ZoneId.systemDefault()).format(timeFormatter)
        } else {
            "未知"
        }
    }

    /**
     * Adds nothing when the time is untrusted, so the sheet omits the row instead of showing "未知".
     */
    private fun MutableList<MediaPropertyLine>.addTimeLine(label: String, millis: Long?) {
        val validMillis = MediaTimeRules.trustedMillis(millis)
        if (validMillis != null) {
            add(MediaPropertyLine(label, timeText(validMillis)))
        }
    }
}
