/*
 * Orders, numbers and labels photos for a list, with MediaTimeRules supplying both the sort time
 * and the displayed capture time. sortPhotos sorts oldest first and reverses that list for newest
 * first. numbered assigns numbers in whatever order it receives, so it should run after sorting if
 * the numbers are to follow the chosen order. accessibilityLabel puts an optional selection marker
 * before the fields enabled in the speech settings.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.MediaSpeechField
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.NumberedPhotoItem
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.SortOrder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object PhotoListRules {
    /**
     * The zone is the system default when the object initializes, so later zone changes are not
     * picked up.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日 H点mm分")
        .withZone(ZoneId.systemDefault())

    fun sortPhotos(photos: List<PhotoItem>, sortOrder: SortOrder): List<PhotoItem> {
        // The mediaStoreId tie-breaker gives a fixed order to photos with equal sort times; newest
        // first is a reversed view, so those ties flip too.
        val oldestFirst = photos.sortedWith(
            compareBy<PhotoItem> { sortTime(it) }
                .thenBy { it.mediaStoreId }
        )
        return when (sortOrder) {
            SortOrder.OldestFirst -> oldestFirst
            SortOrder.NewestFirst -> oldestFirst.asReversed()
        }
    }

    fun numbered(photos: List<PhotoItem>): List<NumberedPhotoItem> {
        // Numbers are one-based: three photos get 1, 2 and 3, and each label ends with its number.
        return photos.mapIndexed { index, item ->
            val number = index + 1
            NumberedPhotoItem(
                number = number,
                label = "图片$number",
                photo = item,
            )
        }
    }

    fun noteSummary(note: String, limit: Int = 50): String {
        // Trimming before taking means leading whitespace does not use up the limit, and a blank
        // note gives an empty string.
        return note.trim().take(limit)
    }

    fun emptyImageListText(): String = "暂无图片"

    fun displayTime(photo: PhotoItem): String {
        val millis = displayTimeMillis(photo)
        return if (millis != null) {
            "拍摄时间：${timeFormatter.format(Instant.ofEpochMilli(millis))}"
        } else {
            "拍摄时间未知"
        }
    }

    fun accessibilityLabel(
        number: Int,
        photo: PhotoItem,
        selectionState: Boolean?,
        speechSettings: MediaSpeechSettings = MediaSpeechSettings.default(),
    ): String {
        // Fields follow the settings order; Duration never contributes for photos, and an empty
        // note summary is dropped.
        val dynamicFields = speechSettings.enabledInOrder().mapNotNull { field ->
            when (field) {
                MediaSpeechField.Number -> "图片$number"
                MediaSpeechField.Date -> displayTime(photo)
                MediaSpeechField.Duration -> null
                MediaSpeechField.Note -> noteSummary(photo.noteText).takeIf { it.isNotEmpty() }
            }
        }
        val selectionLabel = when (selectionState) {
            true -> "已选中"
            false -> null
            null -> null
        }
        val label = listOfNotNull(selectionLabel)
            .plus(dynamicFields)
            .joinToString("，")
        // With true and no fields, only the selected marker and a full stop remain; with false and
        // no fields, only the full stop remains; with null, the generic image word fills in.
        return when (selectionState) {
            true, false -> "${label.ifBlank { selectionLabel.orEmpty() }}。"
            null -> "${label.ifBlank { "图片" }}。"
        }
    }

    fun sortTime(photo: PhotoItem): Long {
        return MediaTimeRules.bestPhotoSortTime(photo)
    }

    fun displayTimeMillis(photo: PhotoItem): Long? {
        return MediaTimeRules.bestPhotoDisplayTime(photo)
    }
}
