/*
 * Orders video items by time and builds the Chinese user-facing text for them: shot time, duration
 * and an accessibility label. Sort and display times both come from MediaTimeRules.
 * accessibilityLabel builds its label from displayTime and durationText, in the field order the
 * speech settings give.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.MediaSpeechField
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.SortOrder
import com.soltevik.echotime.domain.model.VideoItem
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object VideoListRules {
    fun sortVideos(videos: List<VideoItem>, sortOrder: SortOrder): List<VideoItem> {
        // Items with the same sort time are ordered by mediaStoreId, so the order is the same on
        // every call; NewestFirst reverses the whole list, so tied items also come out in reverse
        // id order.
        val sorted = videos.sortedWith(compareBy<VideoItem> { sortTime(it) }.thenBy { it.mediaStoreId })
        return when (sortOrder) {
            SortOrder.OldestFirst -> sorted
            // asReversed gives a reversed view over the sorted list instead of building a second
            // copy.
            SortOrder.NewestFirst -> sorted.asReversed()
        }
    }

    fun emptyVideoListText(): String = "暂无视频"

    fun displayTime(video: VideoItem): String {
        return displayTimeMillis(video)?.let { millis ->
            "拍摄时间：" + timeFormatter.format(Instant.ofEpochMilli(millis))
        } ?: "拍摄时间未知"
    }

    fun durationText(durationMillis: Long?): String {
        // A null or negative duration becomes zero and any part of a second is dropped. Example:
        // 3,725,400 ms gives 3725 s, which is 1 h, 2 min and 5 s, so the text is "1小时02分05秒";
        // 65,000 ms gives "1分05秒".
        val totalSeconds = maxOf(0L, (durationMillis ?: 0L) / 1_000L)
        val hours = totalSeconds / 3_600L
        val minutes = (totalSeconds % 3_600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            "${hours}小时" + minutes.toString().padStart(2, '0') + "分" + seconds.toString().padStart(2, '0') + "秒"
        } else {
            "${minutes}分" + seconds.toString().padStart(2, '0') + "秒"
        }
    }

    fun accessibilityLabel(
        number: Int,
        video: VideoItem,
        selected: Boolean? = null,
        speechSettings: MediaSpeechSettings = MediaSpeechSettings.videoDefault(),
    ): String {
        val selectedText = if (selected == true) "已选中" else null
        // Parts follow the order from enabledInOrder. A note has its whitespace runs collapsed to
        // single spaces and is cut to 60 characters; it is left out when blank.
        val detailParts = speechSettings.enabledInOrder().mapNotNull { field ->
            when (field) {
                MediaSpeechField.Number -> "视频$number"
                MediaSpeechField.Date -> displayTime(video)
                MediaSpeechField.Duration -> "时长：${durationText(video.durationMillis)}"
                MediaSpeechField.Note -> video.noteText.trim()
                    .replace(Regex("\\s+"), " ")
                    .take(60)
                    .takeIf { it.isNotBlank() }
            }
        }
        // When selected is null and no parts are enabled, the label falls back to "视频". When
        // selected is true, "已选中" comes first. When selected is false and no parts are enabled,
        // the label is only the full stop.
        val head = if (selected == null) {
            detailParts.joinToString("，").ifBlank { "视频" }
        } else {
            (listOfNotNull(selectedText) + detailParts).joinToString("，").ifBlank { selectedText.orEmpty() }
        }
        return head + "。"
    }

    fun sortTime(video: VideoItem): Long = MediaTimeRules.bestVideoSortTime(video)

    fun displayTimeMillis(video: VideoItem): Long? = MediaTimeRules.bestVideoDisplayTime(video)

    /**
     * ZoneId.systemDefault() is read once, when the object is first initialized. A later change to
     * the device time zone does not affect this formatter.
     */
    private val timeFormatter: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy年M月d日 H点mm分")
        .withZone(ZoneId.systemDefault())
}
