/*
 * Persists app preferences as string rows keyed by the constants in the companion object, reading
 * and writing through AppSettingDao. Each public getter fetches the raw string for its key and
 * turns it into a typed value. Each setter turns the typed value back into a string and upserts
 * it. All reads go through get and all writes through set, so there is no in-memory cache and
 * every call reaches the DAO. A key that was never written yields a default rather than an error,
 * chosen either by booleanSetting or by the domain type's fromStored helper. The speech and
 * bottom-menu settings each span two keys, written one after the other.
 */
package com.soltevik.echotime.data.settings

import com.soltevik.echotime.data.database.AppSettingDao
import com.soltevik.echotime.data.entity.AppSettingEntity
import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import com.soltevik.echotime.domain.model.GallerySortOrder
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.SortOrder
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.ArchiveCleanupOption
import com.soltevik.echotime.domain.rules.DisplayMode
import com.soltevik.echotime.domain.rules.ForegroundNewMediaSettings
import com.soltevik.echotime.domain.rules.ShareCompressionOption
import com.soltevik.echotime.domain.rules.SharePackageRules

class SettingsRepository(
    private val dao: AppSettingDao
) {
    /**
     * The raw value, null when no row exists, goes to SortOrder.fromStored, which decides what a
     * missing or unknown value becomes. The setter stores order.name, so that is the form
     * fromStored has to read back.
     */
    suspend fun sortOrder(): SortOrder {
        return SortOrder.fromStored(get(KEY_SORT_ORDER))
    }

    suspend fun setSortOrder(order: SortOrder) {
        set(KEY_SORT_ORDER, order.name)
    }

    suspend fun videoSortOrder(): SortOrder {
        return SortOrder.fromStored(get(KEY_VIDEO_SORT_ORDER))
    }

    suspend fun setVideoSortOrder(order: SortOrder) {
        set(KEY_VIDEO_SORT_ORDER, order.name)
    }

    suspend fun gallerySortOrder(): GallerySortOrder {
        return GallerySortOrder.fromStored(get(KEY_GALLERY_SORT_ORDER))
    }

    suspend fun setGallerySortOrder(order: GallerySortOrder) {
        set(KEY_GALLERY_SORT_ORDER, order.name)
    }

    suspend fun videoCollectionSortOrder(): GallerySortOrder {
        return GallerySortOrder.fromStored(get(KEY_VIDEO_COLLECTION_SORT_ORDER))
    }

    suspend fun setVideoCollectionSortOrder(order: GallerySortOrder) {
        set(KEY_VIDEO_COLLECTION_SORT_ORDER, order.name)
    }

    /**
     * Only the exact string "true" counts as accepted, so a missing row or any other text reads as
     * false. The only writer here stores "true", so once accepted, this class never clears it.
     */
    suspend fun disclaimerAccepted(): Boolean {
        return get(KEY_DISCLAIMER_ACCEPTED) == "true"
    }

    suspend fun acceptDisclaimer() {
        set(KEY_DISCLAIMER_ACCEPTED, "true")
    }

    /**
     * Comparing with "true" behaves like booleanSetting with default false, since
     * toBooleanStrictOrNull also accepts only the exact lowercase words.
     */
    suspend fun quickRemarkSwitch(): Boolean {
        return get(KEY_QUICK_REMARK_SWITCH) == "true"
    }

    suspend fun setQuickRemarkSwitch(enabled: Boolean) {
        set(KEY_QUICK_REMARK_SWITCH, enabled.toString())
    }

    suspend fun aiDescriptionThinkingEnabled(): Boolean {
        return booleanSetting(KEY_AI_DESCRIPTION_THINKING_ENABLED, default = false)
    }

    suspend fun setAiDescriptionThinkingEnabled(enabled: Boolean) {
        set(KEY_AI_DESCRIPTION_THINKING_ENABLED, enabled.toString())
    }

    /**
     * The value is normalized on read and on write. A row from before a rule change is still
     * reported in normalized form, and a missing row (null) is left to the rules to resolve.
     */
    suspend fun aiVideoDescriptionModelOption(): String {
        return AiPhotoRules.normalizedVideoModelOption(get(KEY_AI_VIDEO_DESCRIPTION_MODEL_OPTION))
    }

    /**
     * The value is normalized before storing, so the row holds what the getter would return
     * anyway.
     */
    suspend fun setAiVideoDescriptionModelOption(option: String) {
        set(KEY_AI_VIDEO_DESCRIPTION_MODEL_OPTION, AiPhotoRules.normalizedVideoModelOption(option))
    }

    suspend fun aiVideoDescriptionIncludeAudio(): Boolean {
        return booleanSetting(KEY_AI_VIDEO_DESCRIPTION_INCLUDE_AUDIO, default = false)
    }

    suspend fun setAiVideoDescriptionIncludeAudio(enabled: Boolean) {
        set(KEY_AI_VIDEO_DESCRIPTION_INCLUDE_AUDIO, enabled.toString())
    }

    /**
     * The four detail announcement flags all default to true, so announcements stay on until a
     * false value is saved.
     */
    suspend fun detailPhotoAnnounceNumber(): Boolean {
        return booleanSetting(KEY_DETAIL_PHOTO_ANNOUNCE_NUMBER, default = true)
    }

    suspend fun setDetailPhotoAnnounceNumber(enabled: Boolean) {
        set(KEY_DETAIL_PHOTO_ANNOUNCE_NUMBER, enabled.toString())
    }

    suspend fun detailPhotoAnnounceNote(): Boolean {
        return booleanSetting(KEY_DETAIL_PHOTO_ANNOUNCE_NOTE, default = true)
    }

    suspend fun setDetailPhotoAnnounceNote(enabled: Boolean) {
        set(KEY_DETAIL_PHOTO_ANNOUNCE_NOTE, enabled.toString())
    }

    suspend fun detailVideoAnnounceNumber(): Boolean {
        return booleanSetting(KEY_DETAIL_VIDEO_ANNOUNCE_NUMBER, default = true)
    }

    suspend fun setDetailVideoAnnounceNumber(enabled: Boolean) {
        set(KEY_DETAIL_VIDEO_ANNOUNCE_NUMBER, enabled.toString())
    }

    suspend fun detailVideoAnnounceNote(): Boolean {
        return booleanSetting(KEY_DETAIL_VIDEO_ANNOUNCE_NOTE, default = true)
    }

    suspend fun setDetailVideoAnnounceNote(enabled: Boolean) {
        set(KEY_DETAIL_VIDEO_ANNOUNCE_NOTE, enabled.toString())
    }

    /**
     * Both the visibility and order keys are read and combined with the photo default. fromStored
     * decides how a missing or partial pair falls back to that default.
     */
    suspend fun photoDetailBottomMenuSettings(): DetailBottomMenuSettings {
        return DetailBottomMenuSettings.fromStored(
            enabledValue = get(KEY_PHOTO_DETAIL_MENU_VISIBLE),
            orderValue = get(KEY_PHOTO_DETAIL_MENU_ORDER),
            defaultSettings = DetailBottomMenuSettings.photoDefault()
        )
    }

    /**
     * Visibility and order are written as two separate upserts, with visibility first.
     */
    suspend fun setPhotoDetailBottomMenuSettings(settings: DetailBottomMenuSettings) {
        setDetailBottomMenuSettings(KEY_PHOTO_DETAIL_MENU_VISIBLE, KEY_PHOTO_DETAIL_MENU_ORDER, settings)
    }

    suspend fun videoDetailBottomMenuSettings(): DetailBottomMenuSettings {
        return DetailBottomMenuSettings.fromStored(
            enabledValue = get(KEY_VIDEO_DETAIL_MENU_VISIBLE),
            orderValue = get(KEY_VIDEO_DETAIL_MENU_ORDER),
            defaultSettings = DetailBottomMenuSettings.videoDefault()
        )
    }

    suspend fun setVideoDetailBottomMenuSettings(settings: DetailBottomMenuSettings) {
        setDetailBottomMenuSettings(KEY_VIDEO_DETAIL_MENU_VISIBLE, KEY_VIDEO_DETAIL_MENU_ORDER, settings)
    }

    /**
     * No availableFields is passed, so the photo order falls back to whatever default fromStored
     * declares. Video passes its own.
     */
    suspend fun photoSpeechSettings(): MediaSpeechSettings {
        return MediaSpeechSettings.fromStored(
            enabledValue = get(KEY_PHOTO_SPEECH_ENABLED),
            orderValue = get(KEY_PHOTO_SPEECH_ORDER)
        )
    }

    suspend fun setPhotoSpeechSettings(settings: MediaSpeechSettings) {
        setSpeechSettings(KEY_PHOTO_SPEECH_ENABLED, KEY_PHOTO_SPEECH_ORDER, settings)
    }

    /**
     * Unlike the photo variant, this passes videoDefaultOrder as availableFields, so the stored
     * video order is interpreted against the video field set.
     */
    suspend fun videoSpeechSettings(): MediaSpeechSettings {
        return MediaSpeechSettings.fromStored(
            enabledValue = get(KEY_VIDEO_SPEECH_ENABLED),
            orderValue = get(KEY_VIDEO_SPEECH_ORDER),
            availableFields = MediaSpeechSettings.videoDefaultOrder
        )
    }

    suspend fun setVideoSpeechSettings(settings: MediaSpeechSettings) {
        setSpeechSettings(KEY_VIDEO_SPEECH_ENABLED, KEY_VIDEO_SPEECH_ORDER, settings)
    }

    /**
     * orEmpty turns a missing row into an empty string before parsing, because this parser takes a
     * non-null String.
     */
    suspend fun shareCompressionOption(): ShareCompressionOption {
        return SharePackageRules.compressionOptionFromStored(get(KEY_SHARE_COMPRESSION_LEVEL).orEmpty())
    }

    /**
     * storedName is written instead of name, matching what compressionOptionFromStored parses.
     */
    suspend fun setShareCompressionOption(option: ShareCompressionOption) {
        set(KEY_SHARE_COMPRESSION_LEVEL, option.storedName)
    }

    /**
     * A missing row becomes an empty string here too, and the parsing rule picks the resulting
     * option.
     */
    suspend fun archiveCleanupOption(): ArchiveCleanupOption {
        return SharePackageRules.cleanupOptionFromStored(get(KEY_ARCHIVE_CLEANUP_OPTION).orEmpty())
    }

    suspend fun setArchiveCleanupOption(option: ArchiveCleanupOption) {
        set(KEY_ARCHIVE_CLEANUP_OPTION, option.storedName)
    }

    /**
     * Unlike the share options, the nullable raw value is passed straight to fromStored, and
     * storedValue is what the setter writes.
     */
    suspend fun displayMode(): DisplayMode {
        return DisplayMode.fromStored(get(KEY_DISPLAY_MODE))
    }

    suspend fun setDisplayMode(mode: DisplayMode) {
        set(KEY_DISPLAY_MODE, mode.storedValue)
    }

    /**
     * This returns null both when the key was never set and when the text is not a valid Long. For
     * example, "1234" yields 1234L, while "abc" yields null.
     */
    suspend fun lastAutomaticUpdateCheckAt(): Long? {
        return get(KEY_LAST_AUTOMATIC_UPDATE_CHECK_AT)?.toLongOrNull()
    }

    suspend fun setLastAutomaticUpdateCheckAt(value: Long) {
        set(KEY_LAST_AUTOMATIC_UPDATE_CHECK_AT, value.toString())
    }

    /**
     * Four independent DAO reads are made. Notifications default to on and scroll-to-top defaults
     * to off. There is no combined setter, so each flag is saved through its own method below.
     */
    suspend fun foregroundNewMediaSettings(): ForegroundNewMediaSettings {
        return ForegroundNewMediaSettings(
            notifyNewPhotos = booleanSetting(KEY_NOTIFY_NEW_PHOTOS, default = true),
            notifyNewVideos = booleanSetting(KEY_NOTIFY_NEW_VIDEOS, default = true),
            scrollNewPhotosToTop = booleanSetting(KEY_SCROLL_NEW_PHOTOS_TO_TOP, default = false),
            scrollNewVideosToTop = booleanSetting(KEY_SCROLL_NEW_VIDEOS_TO_TOP, default = false)
        )
    }

    suspend fun setNotifyNewPhotos(enabled: Boolean) {
        set(KEY_NOTIFY_NEW_PHOTOS, enabled.toString())
    }

    suspend fun setNotifyNewVideos(enabled: Boolean) {
        set(KEY_NOTIFY_NEW_VIDEOS, enabled.toString())
    }

    suspend fun setScrollNewPhotosToTop(enabled: Boolean) {
        set(KEY_SCROLL_NEW_PHOTOS_TO_TOP, enabled.toString())
    }

    suspend fun setScrollNewVideosToTop(enabled: Boolean) {
        set(KEY_SCROLL_NEW_VIDEOS_TO_TOP, enabled.toString())
    }

    /**
     * This is null when the DAO has no row for the key. Every getter in the class goes through
     * here.
     */
    private suspend fun get(key: String): String? = dao.get(key)?.value

    /**
     * toBooleanStrictOrNull accepts only "true" or "false". Anything else, including a missing
     * row, "True" or "1", falls back to default. For example, a stored "yes" with default true
     * returns true.
     */
    private suspend fun booleanSetting(key: String, default: Boolean): Boolean {
        return get(key)?.toBooleanStrictOrNull() ?: default
    }

    /**
     * Each write replaces the row for the key and stamps updatedAt with the current wall-clock
     * millis, even when the value has not changed.
     */
    private suspend fun set(key: String, value: String) {
        dao.upsert(
            AppSettingEntity(
                key = key,
                value = value,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * The enabled value is written before the order. Each goes through set, so the two rows get
     * their own timestamps.
     */
    private suspend fun setSpeechSettings(
        enabledKey: String,
        orderKey: String,
        settings: MediaSpeechSettings
    ) {
        set(enabledKey, settings.enabledStoredValue())
        set(orderKey, settings.orderStoredValue())
    }

    /**
     * The visibility key receives enabledStoredValue, following the same two-write pattern as the
     * speech helper.
     */
    private suspend fun setDetailBottomMenuSettings(
        visibleKey: String,
        orderKey: String,
        settings: DetailBottomMenuSettings
    ) {
        set(visibleKey, settings.enabledStoredValue())
        set(orderKey, settings.orderStoredValue())
    }

    /**
     * These strings are the persisted row keys. Changing one leaves the old row unread, so the
     * matching getter returns its default again.
     */
    companion object {
        const val KEY_GALLERY_SORT_ORDER = "gallerySortOrder"
        const val KEY_VIDEO_SORT_ORDER = "videoSortOrder"
        const val KEY_VIDEO_COLLECTION_SORT_ORDER = "videoCollectionSortOrder"
        const val KEY_DISCLAIMER_ACCEPTED = "disclaimerAccepted"
        const val KEY_QUICK_REMARK_SWITCH = "quickRemarkSwitch"
        const val KEY_SORT_ORDER = "sortOrder"
        const val KEY_NOTIFY_NEW_PHOTOS = "notifyNewPhotos"
        const val KEY_NOTIFY_NEW_VIDEOS = "notifyNewVideos"
        const val KEY_SCROLL_NEW_PHOTOS_TO_TOP = "scrollNewPhotosToTop"
        const val KEY_SCROLL_NEW_VIDEOS_TO_TOP = "scrollNewVideosToTop"
        const val KEY_DETAIL_PHOTO_ANNOUNCE_NUMBER = "detailPhotoAnnounceNumber"
        const val KEY_DETAIL_PHOTO_ANNOUNCE_NOTE = "detailPhotoAnnounceNote"
        const val KEY_DETAIL_VIDEO_ANNOUNCE_NUMBER = "detailVideoAnnounceNumber"
        const val KEY_DETAIL_VIDEO_ANNOUNCE_NOTE = "detailVideoAnnounceNote"
        const val KEY_PHOTO_SPEECH_ENABLED = "photoSpeechEnabled"
        const val KEY_PHOTO_SPEECH_ORDER = "photoSpeechOrder"
        const val KEY_VIDEO_SPEECH_ENABLED = "videoSpeechEnabled"
        const val KEY_VIDEO_SPEECH_ORDER = "videoSpeechOrder"
        const val KEY_PHOTO_DETAIL_MENU_VISIBLE = "photoDetailMenuVisible"
        const val KEY_PHOTO_DETAIL_MENU_ORDER = "photoDetailMenuOrder"
        const val KEY_VIDEO_DETAIL_MENU_VISIBLE = "videoDetailMenuVisible"
        const val KEY_VIDEO_DETAIL_MENU_ORDER = "videoDetailMenuOrder"
        const val KEY_AI_DESCRIPTION_THINKING_ENABLED = "aiDescriptionThinkingEnabled"
        const val KEY_AI_VIDEO_DESCRIPTION_MODEL_OPTION = "aiVideoDescriptionModelOption"
        const val KEY_AI_VIDEO_DESCRIPTION_INCLUDE_AUDIO = "aiVideoDescriptionIncludeAudio"
        const val KEY_SHARE_COMPRESSION_LEVEL = "shareCompressionLevel"
        const val KEY_ARCHIVE_CLEANUP_OPTION = "archiveCleanupOption"
        const val KEY_LAST_AUTOMATIC_UPDATE_CHECK_AT = "lastAutomaticUpdateCheckAt"
        const val KEY_DISPLAY_MODE = "displayMode"
    }
}
