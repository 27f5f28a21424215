/*
 * Checks when a shown 识别记录 row asks for the next page and when it takes the focus back, using
 * AiHistoryFocusRestoreAction alone. shown builds the action for one of the 25 fixed tasks, runs
 * it once, and returns how many times the load callback and the restore callback ran.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse
import org.junit.Assert.assertEquals
import org.junit.Test

/** 识别记录 rows ask for the next page near the list's end, never while one loads or after an error. */
class AiHistoryPagingTest {
    private val tasks = (1..25).map { AiTaskResponse("t$it", "succeeded", "photo.describe") }

    private fun shown(index: Int, paging: AiHistoryPaging, returnTaskId: String? = null): Pair<Int, Int> {
        var loads = 0
        var restored = 0
        AiHistoryFocusRestoreAction(returnTaskId, tasks[index], { restored++ }, index, tasks, paging) { loads++ }()
        return loads to restored
    }

    @Test
    fun theNextPageIsAskedForFromTheTenthRowBeforeTheEnd() {
        assertEquals(0 to 0, shown(14, AiHistoryPaging(loaded = true, nextCursor = "25")))
        // With 25 rows, the last ten are indexes 15 to 24. So index 15 asks once, and index 14,
        // eleventh from the end, does not.
        assertEquals(1 to 0, shown(15, AiHistoryPaging(loaded = true, nextCursor = "25")))
        assertEquals(0 to 0, shown(20, AiHistoryPaging(loading = true)))
        assertEquals(0 to 0, shown(24, AiHistoryPaging(error = "连接服务器失败。")))
    }

    @Test
    fun theRowLeftForItsSourceGetsTheFocusBackOnce() {
        // tasks[3] carries id t4, so this row matches the return id and restores focus. t5 belongs
        // to index 4.
        assertEquals(0 to 1, shown(3, AiHistoryPaging(), returnTaskId = "t4"))
        assertEquals(0 to 0, shown(3, AiHistoryPaging(), returnTaskId = "t5"))
    }
}
