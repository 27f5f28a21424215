/*
 * Keeps the filter state of a photo list and applies it to the list. That state is the selected
 * day, a "date gave no result" flag, the keyword with its draft and input mode, the note and album
 * status, and the open dialog. rememberPhotoFilterStates makes every value saveable and wraps them
 * in one PhotoFilterStates. The list screen uses that object's keys to recompute the filtered
 * list; PhotoFilterBar shows the active filters with a clear button. PhotoFilterDialogs drives the
 * dialogs through the dialog string ("filter", "day", "keyword", or empty for none) and handles
 * Back. The two clear functions differ only in whether the note and album status are reset.
 */
package com.soltevik.echotime.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.DateFilterRules
import com.soltevik.echotime.domain.rules.FilterNavigationRules
import com.soltevik.echotime.domain.rules.MediaStatusFilter
import com.soltevik.echotime.domain.rules.NoteFilterRules
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton

/**
 * Back to the whole photo list: no day and no keyword (nor its draft or input mode); the note and
 * album status stay.
 */
internal fun clearPhotoFilters(
    selectedPhotoDay: MutableState<Long?>,
    photoDateEmptyResult: MutableState<Boolean>,
    selectedPhotoKeyword: MutableState<String>,
    photoKeywordDraft: MutableState<String>,
    photoKeywordMode: MutableState<Boolean>,
) {
    selectedPhotoDay.value = null
    // The flag has to be reset along with the day, because filter() returns an empty list while it
    // is set, even when no day is selected.
    photoDateEmptyResult.value = false
    selectedPhotoKeyword.value = ""
    photoKeywordDraft.value = ""
    photoKeywordMode.value = false
}

/** 清除筛选 of the photo home: every filter, the note and album status too. */
internal fun clearAlbumHomePhotoFilters(
    selectedPhotoDay: MutableState<Long?>,
    photoDateEmptyResult: MutableState<Boolean>,
    selectedPhotoKeyword: MutableState<String>,
    photoKeywordDraft: MutableState<String>,
    photoKeywordMode: MutableState<Boolean>,
    photoNoteStatus: MutableState<String>,
    photoGroupStatus: MutableState<String>,
) {
    // Reuses the smaller reset so both clears treat day and keyword the same way, then also
    // empties both statuses.
    clearPhotoFilters(selectedPhotoDay, photoDateEmptyResult, selectedPhotoKeyword, photoKeywordDraft, photoKeywordMode)
    photoNoteStatus.value = ""
    photoGroupStatus.value = ""
}

/** The filter states of a photo list (an empty keyword or status means none) and its open dialog. */
internal class PhotoFilterStates(
    val selectedPhotoDay: MutableState<Long?>,
    val photoDateEmptyResult: MutableState<Boolean>,
    val selectedPhotoKeyword: MutableState<String>,
    val photoKeywordDraft: MutableState<String>,
    val photoKeywordMode: MutableState<Boolean>,
    val photoNoteStatus: MutableState<String>,
    val photoGroupStatus: MutableState<String>,
    val dialog: MutableState<String>,
) {
    /** The values the filtered list depends on, as remember keys. */
    val keys: Array<Any?>
        get() = arrayOf(
            selectedPhotoDay.value,
            photoDateEmptyResult.value,
            selectedPhotoKeyword.value,
            photoNoteStatus.value,
            photoGroupStatus.value,
        )

    /**
     * The keyword takes precedence over the date: with both a keyword and a day set, the filter
     * counts as Keyword, and that decides what Back does and whether 清除筛选 shows. The note and
     * album status are not considered here.
     */
    val activeFilter: FilterNavigationRules.ActiveFilter
        get() = when {
            selectedPhotoKeyword.value.isNotEmpty() -> FilterNavigationRules.ActiveFilter.Keyword
            selectedPhotoDay.value != null || photoDateEmptyResult.value -> FilterNavigationRules.ActiveFilter.Date
            else -> FilterNavigationRules.ActiveFilter.None
        }

    /** groupedKeys: the photos that belong to a custom album. */
    fun filter(photos: List<PhotoItem>, groupedKeys: Set<String>): List<PhotoItem> {
        // The empty-result flag overrides everything: a typed day with no photos shows an empty
        // list, not the whole list.
        if (photoDateEmptyResult.value) return emptyList()
        val keyword = selectedPhotoKeyword.value
        // A photo must pass all three tests. An empty keyword skips the note test, so the keyword
        // draft never affects the result.
        return photos.filter { photo ->
            DateFilterRules.matchesSelectedDay(PhotoListRules.displayTimeMillis(photo), selectedPhotoDay.value) &&
                (keyword.isEmpty() || NoteFilterRules.matchesKeyword(photo.noteText, keyword)) &&
                MediaStatusFilter.matches(photo.noteText, photo.photoKey in groupedKeys, photoNoteStatus.value, photoGroupStatus.value)
        }
    }
}

/**
 * Each value is its own rememberSaveable, so filters survive configuration changes and process
 * recreation.
 */
@Composable
internal fun rememberPhotoFilterStates(): PhotoFilterStates {
    val selectedPhotoDay = rememberSaveable { mutableStateOf<Long?>(null) }
    val photoDateEmptyResult = rememberSaveable { mutableStateOf(false) }
    val selectedPhotoKeyword = rememberSaveable { mutableStateOf("") }
    val photoKeywordDraft = rememberSaveable { mutableStateOf("") }
    val photoKeywordMode = rememberSaveable { mutableStateOf(false) }
    val photoNoteStatus = rememberSaveable { mutableStateOf("") }
    val photoGroupStatus = rememberSaveable { mutableStateOf("") }
    val dialog = rememberSaveable { mutableStateOf("") }
    // Plain remember without keys is enough here, because rememberSaveable hands back the same
    // MutableState objects on every composition.
    return remember {
        PhotoFilterStates(
            selectedPhotoDay, photoDateEmptyResult, selectedPhotoKeyword, photoKeywordDraft, photoKeywordMode,
            photoNoteStatus, photoGroupStatus, dialog,
        )
    }
}

/** While a filter is on, its status with 清除筛选; for the list's top row (筛选 is in its 更多 menu). */
@Composable
internal fun PhotoFilterBar(filters: PhotoFilterStates) {
    // The note and album status labels count on their own, since activeFilter looks only at the
    // keyword and the day.
    val statusLabels = MediaStatusFilter.labels(filters.photoNoteStatus.value, filters.photoGroupStatus.value)
    if (FilterNavigationRules.shouldShowClearFilter(filters.activeFilter) || statusLabels.isNotEmpty()) {
        // The day label comes from the selected day. When no day is selected but the empty-result
        // flag is set, it comes from filterLabel(null). Then comes the keyword as 备注关键字, then the
        // status labels, all joined with a full-width comma.
        val status = listOfNotNull(
            filters.selectedPhotoDay.value?.let { DateFilterRules.filterLabel(it) }
                ?: DateFilterRules.filterLabel(null).takeIf { filters.photoDateEmptyResult.value },
            filters.selectedPhotoKeyword.value.takeIf { it.isNotEmpty() }?.let { "备注关键字：$it" },
        ) + statusLabels
        Text(status.joinToString("，"), modifier = Modifier.padding(top = 12.dp))
        // Built once per filters object, from all seven states, so the button keeps the same click
        // action across recompositions.
        val clear = remember(filters) {
            AlbumHomeClearPhotoFilters(
                filters.selectedPhotoDay, filters.photoDateEmptyResult, filters.selectedPhotoKeyword, filters.photoKeywordDraft,
                filters.photoKeywordMode, filters.photoNoteStatus, filters.photoGroupStatus,
            )
        }
        AccessibleTextButton(
            text = "清除筛选",
            contentDescription = "清除筛选，" + FilterNavigationRules.clearFilterButtonDetail(FilterNavigationRules.MaterialType.Photo),
            tone = AccessibleButtonTone.Secondary,
            onClick = clear,
        )
    }
}

/**
 * The 筛选 choices, 日期筛选 (days of photos, or a typed yyyyMMdd) and 按备注关键字筛选; back from a
 * keyword result clears it, back from a day result reopens the day choice.
 */
@Composable
internal fun PhotoFilterDialogs(filters: PhotoFilterStates, photos: List<PhotoItem>, multiSelectActive: Boolean) {
    // This action is built from the five day and keyword states only. The note and album status
    // states are not passed to it.
    val clearFilters = remember(filters) {
        ClearPhotoFiltersAction(
            filters.selectedPhotoDay, filters.photoDateEmptyResult, filters.selectedPhotoKeyword, filters.photoKeywordDraft, filters.photoKeywordMode,
        )
    }
    val backAction = FilterNavigationRules.backAction(filters.activeFilter)
    // Disabled during multi-select, so Back there goes to the list's selection handler. Also
    // disabled when the rules answer Default, so the ordinary Back applies.
    BackHandler(enabled = !multiSelectActive && backAction != FilterNavigationRules.BackAction.Default) {
        when (backAction) {
            // OpenDateFilter reopens the day dialog instead of clearing the result. Any other
            // non-default action runs the clear action.
            FilterNavigationRules.BackAction.OpenDateFilter -> filters.dialog.value = "day"
            else -> clearFilters()
        }
    }
    // This delegates to the shared dialog state, where an empty string means no dialog is open.
    var dialog by filters.dialog
    when (dialog) {
        "filter" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            title = { Text("筛选") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    TextButton(onClick = { dialog = "day" }) { Text("按时间筛选") }
                    // Keyword mode is set while the keyword dialog is open; each of its buttons
                    // and a dismiss set it back to false.
                    TextButton(onClick = { filters.photoKeywordMode.value = true; dialog = "keyword" }) { Text("按备注关键字筛选") }
                    listOf("empty", "saved").forEach { value ->
                        val label = MediaStatusFilter.labels(value, "").single()
                        // Choosing a note status replaces any earlier one and closes the dialog;
                        // the album status below works the same way.
                        TextButton(onClick = { filters.photoNoteStatus.value = value; dialog = "" }) { Text(label) }
                    }
                    listOf("empty", "saved").forEach { value ->
                        val label = MediaStatusFilter.labels("", value).single()
                        TextButton(onClick = { filters.photoGroupStatus.value = value; dialog = "" }) { Text(label) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { dialog = "" }) { Text("取消") } },
        )
        "day" -> DayFilterDialog(
            filters.selectedPhotoDay, filters.photoDateEmptyResult, photos.map { PhotoListRules.displayTimeMillis(it) }, DateFilterRules.MaterialType.Photo,
        ) { dialog = "" }
        "keyword" -> AlertDialog(
            onDismissRequest = { filters.photoKeywordMode.value = false; dialog = "" },
            title = { Text("按备注关键字筛选") },
            text = {
                OutlinedTextField(
                    value = filters.photoKeywordDraft.value,
                    onValueChange = { filters.photoKeywordDraft.value = it },
                    label = { Text("备注关键字") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    filters.selectedPhotoKeyword.value = filters.photoKeywordDraft.value.trim()
                    filters.photoKeywordMode.value = false
                    dialog = ""
                }) { Text("筛选") }
            },
            dismissButton = { TextButton(onClick = { filters.photoKeywordMode.value = false; dialog = "" }) { Text("取消") } },
        )
    }
}

/** 日期筛选: a typed day (yyyyMMdd) or one of the list's days; 全部 clears the day. */
@Composable
internal fun DayFilterDialog(
    selectedDay: MutableState<Long?>,
    emptyResult: MutableState<Boolean>,
    times: List<Long?>,
    type: DateFilterRules.MaterialType,
    onClose: () -> Unit,
) {
    // Clearing the empty-result flag lets a chosen day, or 全部 with null, replace an earlier
    // no-match result.
    val choose = { day: Long? ->
        selectedDay.value = day
        emptyResult.value = false
        onClose()
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(DateFilterRules.filterLabel(selectedDay.value)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The typed date uses plain remember inside the dialog content, so each time the
                // dialog opens the field starts empty.
                var dateInput by remember { mutableStateOf("") }
                OutlinedTextField(
                    value = dateInput,
                    onValueChange = { dateInput = DateFilterRules.normalizeSearchInput(it) },
                    label = { Text("日期") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        when (val action = DateFilterRules.exactSubmitAction(dateInput)) {
                            is DateFilterRules.ExactSubmitAction.Apply -> choose(action.dayStartMillis)
                            // A typed day with no photos sets no day but raises the flag, so
                            // filter() shows an empty list and the bar still shows a date label.
                            DateFilterRules.ExactSubmitAction.EmptyResult -> {
                                selectedDay.value = null
                                emptyResult.value = true
                                onClose()
                            }
                        }
                    }),
                )
                // The options of the list's days are narrowed by the typed input, and partial
                // input already previews matches. Each option shows its day and photo count.
                DateFilterRules.visibleOptions(DateFilterRules.options(times), dateInput, previewPartialInput = true).forEach { option ->
                    TextButton(onClick = { choose(option.dayStartMillis) }) {
                        Text(DateFilterRules.optionText(option.dayStartMillis, option.count, type))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { choose(null) }) { Text("全部") } },
        dismissButton = { TextButton(onClick = onClose) { Text("取消") } },
    )
}
