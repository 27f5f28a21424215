package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import com.soltevik.echotime.domain.model.DetailMenuAction
import com.soltevik.echotime.domain.model.DetailMenuMediaType
import com.soltevik.echotime.domain.model.DetailMenuAction.AddTo
import com.soltevik.echotime.domain.model.DetailMenuAction.DeleteSource
import com.soltevik.echotime.domain.model.DetailMenuAction.PhotoDescribe
import com.soltevik.echotime.domain.model.DetailMenuAction.PhotoOcr
import com.soltevik.echotime.domain.model.DetailMenuAction.Properties
import com.soltevik.echotime.domain.model.DetailMenuAction.Remove
import com.soltevik.echotime.domain.model.DetailMenuAction.Share
import com.soltevik.echotime.domain.model.MediaSpeechField.Date
import com.soltevik.echotime.domain.model.MediaSpeechField.Duration
import com.soltevik.echotime.domain.model.MediaSpeechField.Note
import com.soltevik.echotime.domain.model.MediaSpeechField.Number
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the settings rest on: their branches, limits and fallbacks for stored values. */
class SettingsRulesTest {
    /**
     * The photo default shows PhotoDescribe, Share and AddTo, a full bar of three. The first test
     * relies on that: hiding Share from it leaves two, and showing Share again changes nothing.
     */
    private val photoMenu = DetailBottomMenuSettings.photoDefault()

    @Test
    fun showingAFourthActionReplacesTheLastShownInMenuOrder() {
        // Visible in order: AI 描述, 分享, 添加到; the last in the menu's order makes room.
        val shown = DetailBottomMenuRules.setVisibleWithLimit(photoMenu.moveUp(AddTo).moveUp(AddTo), Properties, true)
        assertEquals(Share, shown.movedToMore)
        assertEquals(setOf(PhotoDescribe, AddTo, Properties), shown.settings.visibleActions)
        // Below the limit nothing moves; hiding never does; an action already shown is left as it is.
        val hidden = DetailBottomMenuRules.setVisibleWithLimit(photoMenu, Share, false)
        assertNull(hidden.movedToMore)
        assertEquals(setOf(PhotoDescribe, AddTo), hidden.settings.visibleActions)
        // With two actions shown, PhotoOcr fits as the third without displacing anything.
        val again = DetailBottomMenuRules.setVisibleWithLimit(hidden.settings, PhotoOcr, true)
        assertNull(again.movedToMore)
        // assertSame: showing an action that is already visible returns the very same settings
        // object, not an equal copy.
        assertSame(photoMenu, DetailBottomMenuRules.setVisibleWithLimit(photoMenu, Share, true).settings)
    }

    @Test
    fun theBarShowsThreeAvailableActionsInOrderAndTheRestGoToMore() {
        // Every action is marked visible, so only availability and the three-slot limit decide
        // what the bar shows.
        val all = photoMenu.copy(visibleActions = DetailMenuAction.entries.toSet())
        val outsideAlbum = DetailBottomMenuRules.availablePhotoActions(inAlbum = false)
        assertFalse(Remove in outsideAlbum)
        // Outside an album the bar takes the first three available actions in menu order, and
        // moreActions keeps the rest in that order. Remove is in neither list.
        assertEquals(listOf(PhotoDescribe, Share, AddTo), DetailBottomMenuRules.visibleActions(all, outsideAlbum))
        assertEquals(listOf(PhotoOcr, Properties, DeleteSource), DetailBottomMenuRules.moreActions(all, outsideAlbum))
        // Inside an album Remove becomes available, but the first three places are taken, so it
        // lands in more.
        assertTrue(Remove in DetailBottomMenuRules.moreActions(all, DetailBottomMenuRules.availablePhotoActions(inAlbum = true)))
        // restoreDefault ignores the current settings and returns the default for the media type.
        assertEquals(DetailBottomMenuSettings.videoDefault(), DetailBottomMenuRules.restoreDefault(all, DetailMenuMediaType.Video))
    }

    @Test
    fun storedMenuKeepsThreeKnownVisibleActionsAndCompletesTheOrder() {
        // The first string is the visible list and the second is the order. Entries are trimmed
        // and zzz is skipped as unknown. Only the first three known names (remove, share and
        // properties) become visible, so addTo is left out.
        val stored = DetailBottomMenuSettings.fromStored(" remove , share,zzz,properties,addTo", "remove,share", DetailBottomMenuSettings.videoDefault())
        assertEquals(setOf(Remove, Share, Properties), stored.visibleActions)
        // The stored order supplies remove and share, and the other video actions are appended
        // after them.
        assertEquals(listOf(Remove, Share, PhotoDescribe, AddTo, Properties, DeleteSource), stored.order)
        // A video menu has no 识别文字, so it is dropped.
        assertFalse(PhotoOcr in DetailBottomMenuSettings.fromStored("photoOcr", null, DetailBottomMenuSettings.videoDefault()).order)
        // A saved empty list means nothing visible, whereas nothing saved at all returns the
        // fallback unchanged.
        assertEquals(emptySet<DetailMenuAction>(), DetailBottomMenuSettings.fromStored("", null, photoMenu).visibleActions)
        assertEquals(photoMenu, DetailBottomMenuSettings.fromStored(null, null, photoMenu))
    }

    @Test
    fun speechFieldsMoveWithinTheirEndsAndStoredValuesFallBack() {
        val photo = MediaSpeechSettings.default()
        // The default order is Number, Date, Note. Moving the first up, moving the last down, or
        // moving a field the photo list lacks all return the same instance.
        assertSame(photo, photo.moveUp(Number))
        assertSame(photo, photo.moveDown(Note))
        assertSame(photo, photo.moveUp(Duration))
        // Date moves one place down, swapping with Note.
        assertEquals(listOf(Number, Note, Date), photo.moveDown(Date).order)
        // Never saved: every field on. Saved empty: every field off.
        assertEquals(setOf(Number, Date, Note), MediaSpeechSettings.fromStored(null, null).enabledFields)
        assertEquals(emptySet<Any>(), MediaSpeechSettings.fromStored("", null).enabledFields)
        // Photos have no duration; videos keep it and get missing fields appended.
        assertEquals(listOf(Note, Number, Date), MediaSpeechSettings.fromStored("duration,note", "note,duration").order)
        val video = MediaSpeechSettings.fromStored("duration,note", "note,duration", MediaSpeechSettings.videoDefaultOrder)
        // With the video order passed as the fallback, Duration stays after Note and the missing
        // Number and Date follow.
        assertEquals(listOf(Note, Duration, Number, Date), video.order)
        // enabledInOrder lists the enabled fields (duration and note) by the order rather than by
        // the stored enabled string, so Note comes first. enabledStoredValue writes that same
        // sequence back as a comma list.
        assertEquals(listOf(Note, Duration), video.enabledInOrder())
        assertEquals("note,duration", video.enabledStoredValue())
    }

    @Test
    fun storedOptionsFallBackToTheirDefaults() {
        // DisplayMode trims the stored value but matches case exactly, so a capital Dark and null
        // both fall back to FollowSystem.
        assertEquals(DisplayMode.Dark, DisplayMode.fromStored(" dark "))
        assertEquals(DisplayMode.FollowSystem, DisplayMode.fromStored("Dark"))
        assertEquals(DisplayMode.FollowSystem, DisplayMode.fromStored(null))
        // An unknown compression name and an empty cleanup name fall back to standard and never.
        assertEquals("standard", SharePackageRules.compressionOptionFromStored("ultra").storedName)
        assertEquals("never", SharePackageRules.cleanupOptionFromStored("").storedName)
        // The cleanup accessibility text names the chosen age, and the default option reads as
        // never cleaned automatically.
        assertEquals("一天，自动清理压缩包", SharePackageRules.cleanupOptionAccessibilityText(SharePackageRules.cleanupOptionFromStored("one_day")))
        assertEquals("永不自动清除，手动清理压缩包", SharePackageRules.cleanupOptionAccessibilityText(SharePackageRules.defaultCleanupOption()))
        // Video model options are trimmed and lowercased, and an unknown one becomes fast. quality
        // in any case includes audio; null does not.
        assertEquals("quality", AiPhotoRules.normalizedVideoModelOption(" Quality "))
        assertEquals("fast", AiPhotoRules.normalizedVideoModelOption("best"))
        assertTrue(AiPhotoRules.includeAudioForVideoModelOption("QUALITY"))
        assertFalse(AiPhotoRules.includeAudioForVideoModelOption(null))
    }

    @Test
    fun newContentMessageTellsOnlyWhatIsNotifiedAndScrollsOnlyWithIt() {
        // Videos are not notified here, so with two photos and three videos the message names only
        // the photos. It also mentions only the photo list's scroll, though both scroll flags are
        // set.
        val scrollBoth = ForegroundNewMediaSettings(notifyNewVideos = false, scrollNewPhotosToTop = true, scrollNewVideosToTop = true)
        assertEquals(
            "新增2张图片，已回到照片列表顶部",
            ForegroundNewMediaRules.message(2, 3, scrollBoth, scrollPhotosToTop = true, scrollVideosToTop = true),
        )
        // With default settings both counts are named, and no scroll is mentioned when neither
        // list scrolled.
        assertEquals("新增1张图片，新增1个视频", ForegroundNewMediaRules.message(1, 1, ForegroundNewMediaSettings(), false, false))
        // Nothing new gives no message at all.
        assertNull(ForegroundNewMediaRules.message(0, 0, ForegroundNewMediaSettings(), false, false))
    }

    @Test
    fun copyrightRunsFromTheFirstYearToThisOne() {
        // The range runs from the first year to the year passed in.
        assertEquals("Copyright © 2025-2027 Example Corp. All Rights Reserved.", AboutPageRules.copyrightEnglishLine(2027))
        // A clock set before the first year still gives a valid range.
        assertEquals("2025-2025", AboutPageRules.copyrightYearRange(2019))
    }
}
