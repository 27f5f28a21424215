/*
 * Turns each settings-screen action into a coroutine launched in viewModelScope, so every member
 * returns at once and the change lands later. Speech-field order and visibility, detail
 * bottom-menu actions and the new-media switches pass a lambda to an apply helper that derives the
 * new value from the current one. The other members write through settingsRepository first and
 * copy the value into _state afterwards. Most photo members are mirrored by a video twin that
 * calls the video counterpart of each helper, repository setter or state field. The two
 * detail-menu visibility setters are the only members here that post a message.
 */
package com.soltevik.echotime.ui

import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.domain.model.DetailMenuAction
import com.soltevik.echotime.domain.model.DetailMenuMediaType
import com.soltevik.echotime.domain.model.MediaSpeechField
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.ArchiveCleanupOption
import com.soltevik.echotime.domain.rules.DetailBottomMenuRules
import com.soltevik.echotime.domain.rules.DetailBottomMenuUpdate
import com.soltevik.echotime.domain.rules.DisplayMode
import com.soltevik.echotime.domain.rules.ShareCompressionOption
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The members the settings screens call: each changes one setting, in the state and in
// SettingsRepository.

internal fun EchoTimeViewModel.setPhotoSpeechFieldEnabled(field: MediaSpeechField, enabled: Boolean) {
    // The lambda works on the settings the helper hands it, not on a value captured here, so the
    // change is computed against whatever is current when the coroutine runs.
    viewModelScope.launch { applyPhotoSpeechSettings { it.setEnabled(field, enabled) } }
}

internal fun EchoTimeViewModel.movePhotoSpeechFieldUp(field: MediaSpeechField) {
    viewModelScope.launch { applyPhotoSpeechSettings { it.moveUp(field) } }
}

internal fun EchoTimeViewModel.movePhotoSpeechFieldDown(field: MediaSpeechField) {
    viewModelScope.launch { applyPhotoSpeechSettings { it.moveDown(field) } }
}

internal fun EchoTimeViewModel.setVideoSpeechFieldEnabled(field: MediaSpeechField, enabled: Boolean) {
    viewModelScope.launch { applyVideoSpeechSettings { it.setEnabled(field, enabled) } }
}

internal fun EchoTimeViewModel.moveVideoSpeechFieldUp(field: MediaSpeechField) {
    viewModelScope.launch { applyVideoSpeechSettings { it.moveUp(field) } }
}

internal fun EchoTimeViewModel.moveVideoSpeechFieldDown(field: MediaSpeechField) {
    viewModelScope.launch { applyVideoSpeechSettings { it.moveDown(field) } }
}

/**
 * Showing a fourth action hides the last one shown (DetailBottomMenuRules.setVisibleWithLimit);
 * the message tells which one went to 更多操作.
 */
internal fun EchoTimeViewModel.setPhotoDetailMenuActionVisible(action: DetailMenuAction, visible: Boolean) {
    viewModelScope.launch {
        // Filled in only inside the lambda below; if applyPhotoDetailBottomMenuSettings returns
        // without invoking it, update stays null and no message is posted.
        var update: DetailBottomMenuUpdate? = null
        applyPhotoDetailBottomMenuSettings { settings ->
            DetailBottomMenuRules.setVisibleWithLimit(settings, action, visible).also { update = it }.settings
        }
        // A message appears only when setVisibleWithLimit names an action in movedToMore;
        // otherwise the change is silent.
        update?.movedToMore?.let { postMessage(movedToMoreMessage(it)) }
    }
}

internal fun EchoTimeViewModel.movePhotoDetailMenuActionUp(action: DetailMenuAction) {
    viewModelScope.launch { applyPhotoDetailBottomMenuSettings { it.moveUp(action) } }
}

internal fun EchoTimeViewModel.movePhotoDetailMenuActionDown(action: DetailMenuAction) {
    viewModelScope.launch { applyPhotoDetailBottomMenuSettings { it.moveDown(action) } }
}

internal fun EchoTimeViewModel.restorePhotoDetailMenuDefaults() {
    viewModelScope.launch {
        // The current settings go in together with DetailMenuMediaType.Photo, so the photo menu's
        // defaults are restored; the video twin passes Video.
        applyPhotoDetailBottomMenuSettings { DetailBottomMenuRules.restoreDefault(it, DetailMenuMediaType.Photo) }
    }
}

/**
 * Same flow as the photo setter, against the video bottom-menu settings; both share
 * movedToMoreMessage.
 */
internal fun EchoTimeViewModel.setVideoDetailMenuActionVisible(action: DetailMenuAction, visible: Boolean) {
    viewModelScope.launch {
        var update: DetailBottomMenuUpdate? = null
        applyVideoDetailBottomMenuSettings { settings ->
            DetailBottomMenuRules.setVisibleWithLimit(settings, action, visible).also { update = it }.settings
        }
        update?.movedToMore?.let { postMessage(movedToMoreMessage(it)) }
    }
}

internal fun EchoTimeViewModel.moveVideoDetailMenuActionUp(action: DetailMenuAction) {
    viewModelScope.launch { applyVideoDetailBottomMenuSettings { it.moveUp(action) } }
}

internal fun EchoTimeViewModel.moveVideoDetailMenuActionDown(action: DetailMenuAction) {
    viewModelScope.launch { applyVideoDetailBottomMenuSettings { it.moveDown(action) } }
}

internal fun EchoTimeViewModel.restoreVideoDetailMenuDefaults() {
    viewModelScope.launch {
        applyVideoDetailBottomMenuSettings { DetailBottomMenuRules.restoreDefault(it, DetailMenuMediaType.Video) }
    }
}

/**
 * Built from the shared limit constant and the label of the action that was pushed out, so
 * changing MAX_VISIBLE_ACTIONS changes the text too.
 */
private fun movedToMoreMessage(action: DetailMenuAction): String =
    "底部最多显示${DetailBottomMenuRules.MAX_VISIBLE_ACTIONS}个操作，${action.label}已移到更多操作"

internal fun EchoTimeViewModel.setDetailPhotoAnnounceNumber(enabled: Boolean) {
    viewModelScope.launch {
        // The repository write comes before the state update, so the switch on screen changes only
        // after the value is stored, and not at all if the write throws; the other single-value
        // setters below keep this order.
        settingsRepository.setDetailPhotoAnnounceNumber(enabled)
        _state.update { it.copy(detailPhotoAnnounceNumber = enabled) }
    }
}

internal fun EchoTimeViewModel.setDetailPhotoAnnounceNote(enabled: Boolean) {
    viewModelScope.launch {
        settingsRepository.setDetailPhotoAnnounceNote(enabled)
        _state.update { it.copy(detailPhotoAnnounceNote = enabled) }
    }
}

internal fun EchoTimeViewModel.setDetailVideoAnnounceNumber(enabled: Boolean) {
    viewModelScope.launch {
        settingsRepository.setDetailVideoAnnounceNumber(enabled)
        _state.update { it.copy(detailVideoAnnounceNumber = enabled) }
    }
}

internal fun EchoTimeViewModel.setDetailVideoAnnounceNote(enabled: Boolean) {
    viewModelScope.launch {
        settingsRepository.setDetailVideoAnnounceNote(enabled)
        _state.update { it.copy(detailVideoAnnounceNote = enabled) }
    }
}

internal fun EchoTimeViewModel.setNotifyNewPhotos(enabled: Boolean) {
    viewModelScope.launch {
        // The first lambda changes the state copy and the trailing block stores the value; their
        // order and failure handling are left to applyForegroundNewMediaSettings.
        applyForegroundNewMediaSettings({ it.copy(notifyNewPhotos = enabled) }) { settingsRepository.setNotifyNewPhotos(enabled) }
    }
}

internal fun EchoTimeViewModel.setNotifyNewVideos(enabled: Boolean) {
    viewModelScope.launch {
        applyForegroundNewMediaSettings({ it.copy(notifyNewVideos = enabled) }) { settingsRepository.setNotifyNewVideos(enabled) }
    }
}

internal fun EchoTimeViewModel.setScrollNewPhotosToTop(enabled: Boolean) {
    viewModelScope.launch {
        applyForegroundNewMediaSettings({ it.copy(scrollNewPhotosToTop = enabled) }) {
            settingsRepository.setScrollNewPhotosToTop(enabled)
        }
    }
}

internal fun EchoTimeViewModel.setScrollNewVideosToTop(enabled: Boolean) {
    viewModelScope.launch {
        applyForegroundNewMediaSettings({ it.copy(scrollNewVideosToTop = enabled) }) {
            settingsRepository.setScrollNewVideosToTop(enabled)
        }
    }
}

internal fun EchoTimeViewModel.setAiDescriptionThinkingEnabled(enabled: Boolean) {
    viewModelScope.launch {
        settingsRepository.setAiDescriptionThinkingEnabled(enabled)
        _state.update { it.copy(aiDescriptionThinkingEnabled = enabled) }
    }
}

/**
 * Audio goes with the model: only the quality option includes it
 * (AiPhotoRules.includeAudioForVideoModelOption), so both settings change together.
 */
internal fun EchoTimeViewModel.setAiVideoDescriptionModelOption(option: String) {
    // Normalized before the coroutine starts, so whatever string the caller passes is stored and
    // shown only in its normalized form.
    val normalized = AiPhotoRules.normalizedVideoModelOption(option)
    // Derived from the normalized option, not the raw one, so the audio flag matches the option
    // actually stored.
    val includeAudio = AiPhotoRules.includeAudioForVideoModelOption(normalized)
    viewModelScope.launch {
        settingsRepository.setAiVideoDescriptionModelOption(normalized)
        settingsRepository.setAiVideoDescriptionIncludeAudio(includeAudio)
        // One copy sets both fields, so no collector of _state sees the new model paired with the
        // old audio flag.
        _state.update {
            it.copy(aiVideoDescriptionModelOption = normalized, aiVideoDescriptionIncludeAudio = includeAudio)
        }
    }
}

internal fun EchoTimeViewModel.setQuickRemarkSwitch(enabled: Boolean) {
    viewModelScope.launch {
        settingsRepository.setQuickRemarkSwitch(enabled)
        _state.update { it.copy(quickRemarkSwitch = enabled) }
    }
}

internal fun EchoTimeViewModel.setDisplayMode(mode: DisplayMode) {
    viewModelScope.launch {
        settingsRepository.setDisplayMode(mode)
        _state.update { it.copy(displayMode = mode) }
    }
}

internal fun EchoTimeViewModel.setShareCompressionOption(option: ShareCompressionOption) {
    viewModelScope.launch {
        settingsRepository.setShareCompressionOption(option)
        _state.update { it.copy(shareCompressionOption = option) }
    }
}

/**
 * Same store-then-update order as the other single-value setters.
 */
internal fun EchoTimeViewModel.setArchiveCleanupOption(option: ArchiveCleanupOption) {
    viewModelScope.launch {
        settingsRepository.setArchiveCleanupOption(option)
        _state.update { it.copy(archiveCleanupOption = option) }
    }
}
