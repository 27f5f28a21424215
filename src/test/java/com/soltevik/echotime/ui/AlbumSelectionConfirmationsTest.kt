/*
 * Exercises requestSelectionConfirmationsIfNeeded, with plain mutable states in place of the
 * dialogs. A prompt shows as a non-null message plus a pending action, and a test answers it by
 * invoking that action. Prompts come in order: duplicates first, then photos held by other albums.
 * completeSelection runs only after the last prompt is answered, or at once if none is needed.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The prompts before photos go into an album from the picker. */
class AlbumSelectionConfirmationsTest {
    private val duplicateMessage = mutableStateOf<String?>(null)
    private val duplicateAction = mutableStateOf<(() -> Unit)?>(null)
    private val crossMessage = mutableStateOf<String?>(null)
    private val crossAction = mutableStateOf<(() -> Unit)?>(null)
    private var completed = 0
    /**
     * Photo a belongs to album 1, b to 2 and c to 3. A key such as d belongs to no album, so it
     * never triggers the cross-album prompt.
     */
    private val state = EchoTimeUiState(albumPhotoKeys = mapOf(1L to setOf("a"), 2L to setOf("b"), 3L to setOf("c")))
    private val names = mapOf(1L to "家人", 2L to "旅行", 3L to "宠物")

    private fun request(selection: PendingAlbumSelection, target: Long) =
        requestSelectionConfirmationsIfNeeded(
            selection, state, duplicateMessage, duplicateAction, names, crossMessage, crossAction,
            targetAlbumId = target, targetAlbumName = names.getValue(target), completeSelection = { completed++ },
        )

    @Test
    fun somePhotosAlreadyThereAreAnnouncedThenPhotosOfOtherAlbumsNeedConsent() {
        request(PendingAlbumSelection(AlbumSelectionMode.Add, listOf("a", "b", "d")), target = 2L)
        assertEquals("共有1张图片已存在，将自动跳过。", duplicateMessage.value)
        duplicateAction.value!!()
        // b is skipped, so only a (in 家人) asks.
        assertEquals(true, crossMessage.value!!.startsWith("这张图片已属于图集：家人。"))
        assertEquals(0, completed)
        crossAction.value!!()
        assertEquals(1, completed)
    }

    @Test
    fun allPhotosAlreadyThereOrAMoveOutOfTheirOnlyAlbumCompleteWithoutAsking() {
        // Both entries are b, which is already in album 2. Neither prompt is set, and the
        // completion still runs, giving 1 of the 2 counted below.
        request(PendingAlbumSelection(AlbumSelectionMode.Add, listOf("b", "b")), target = 2L)
        // Photos leaving their source album by a move belong to no other album.
        request(PendingAlbumSelection(AlbumSelectionMode.Move, listOf("a"), sourceAlbumId = 1L), target = 3L)
        assertNull(duplicateMessage.value)
        assertNull(crossMessage.value)
        assertEquals(2, completed)
    }
}
