/*
 * Checks the AI rule objects LoginGateRules, ServiceBillingRules, AiPhotoRules and AiHistoryRules
 * by calling each one directly with values from three builders. The builders quote, recovery and
 * photo fix every other constructor argument, so each test changes only the input it checks. No
 * state is shared between tests. Many assertions pin down that strings are trimmed or compared
 * without regard to case before a rule decides.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.servicebilling.ServiceOperationRecovery
import com.soltevik.echotime.data.servicebilling.ServiceQuote
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.SortOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of AI on one item, its charging and its history. */
class AiRulesTest {
    /**
     * Builds a ServiceQuote in which only the mode, points, quota and available balance vary. The
     * id "q1", "photo.describe" and the final 1_000L stay fixed, and every other position is null.
     */
    private fun quote(mode: String, points: Int, quota: Int, available: Int?) =
        ServiceQuote("q1", "photo.describe", null, mode, points, quota, null, null, null, null, null, available, 1_000L)

    /**
     * Builds a ServiceOperationRecovery for "u1" that varies only the client request id and
     * localMediaKey, which may be null or padded with spaces.
     */
    private fun recovery(clientRequestId: String, mediaKey: String?) =
        ServiceOperationRecovery("u1", clientRequestId, "q1", "photo.describe", null, null, null, null, null, 0L, localMediaKey = mediaKey)

    /**
     * The key also forms the content URI and the file name. taken fills the third argument and the
     * three positions after the name.
     */
    private fun photo(key: String, taken: Long, note: String = "") =
        PhotoItem(key, "external", taken, "content://media/$key", "$key.jpg", taken, taken, taken, size = 1, mimeType = "image/jpeg", bucketId = "b", bucketName = "B", noteText = note)

    @Test
    fun aHistoryNeedsALoggedInAccount() {
        // A whitespace-only id needs login just as null does, so the id is judged as blank after
        // trimming.
        assertTrue(LoginGateRules.aiHistoryRequiresLogin(null))
        assertTrue(LoginGateRules.aiHistoryRequiresLogin("  "))
        assertFalse(LoginGateRules.aiHistoryRequiresLogin("u1"))
    }

    @Test
    fun aQuoteIsConfirmedOnlyWhenItCanBePaid() {
        // For POINTS, a zero balance or an unknown (null) balance against 10 points refuses
        // confirmation, and a balance of exactly 10 is enough.
        assertFalse(ServiceBillingRules.canConfirmQuote(quote("POINTS", 10, 0, 0)))
        assertFalse(ServiceBillingRules.canConfirmQuote(quote("POINTS", 10, 0, null)))
        assertTrue(ServiceBillingRules.canConfirmQuote(quote("POINTS", 10, 0, 10)))
        // The padded lower-case " quota " still confirms, while CREDIT is refused even with 100
        // available.
        assertTrue(ServiceBillingRules.canConfirmQuote(quote(" quota ", 0, 1, 0)))
        assertFalse(ServiceBillingRules.canConfirmQuote(quote("CREDIT", 0, 0, 100)))
        assertEquals("本次需要 10 时光点", ServiceBillingRules.quoteChargeText(quote("POINTS", 10, 0, 0)))
        // For QUOTA the text states a single use even though the quota argument is 0.
        assertEquals("本次使用 1 次额度", ServiceBillingRules.quoteChargeText(quote("QUOTA", 0, 0, 0)))
    }

    @Test
    fun oneMediaHoldsOnePendingOperationAndAnUnknownMediaCountsAsBusy() {
        // r1 holds the padded key " 1:5 " and r2 holds no key at all.
        val records = listOf(recovery("r1", " 1:5 "), recovery("r2", null))
        assertTrue(ServiceBillingRules.hasPendingMediaRecovery(records, "1:5"))
        // Excluding r1, the only record with that key, leaves nothing pending; r2's null key
        // matches no real key.
        assertFalse(ServiceBillingRules.hasPendingMediaRecovery(records, "1:5", excludingClientRequestId = "r1"))
        assertFalse(ServiceBillingRules.hasPendingMediaRecovery(records, "1:6"))
        // A blank media key counts as busy even with no records, so an operation on an unknown
        // media is held back.
        assertTrue(ServiceBillingRules.hasPendingMediaRecovery(emptyList(), " "))
    }

    @Test
    fun anUploadPlanIsRefreshedShortlyBeforeItEndsAndOnlyWithinTheReservation() {
        // 84_999 is refused and 85_000 accepted, and a third argument equal to the second
        // (200_000) is refused, which pins both edges.
        assertFalse(ServiceBillingRules.shouldRefreshUploadPlan(100_000, 200_000, 84_999))
        assertTrue(ServiceBillingRules.shouldRefreshUploadPlan(100_000, 200_000, 85_000))
        assertFalse(ServiceBillingRules.shouldRefreshUploadPlan(100_000, 200_000, 200_000))
    }

    @Test
    fun aTaskIsExecutedWhenUploadedPolledWhileRunningAndDoneAtItsEnd() {
        // Statuses are trimmed and case-folded. A null status keeps polling instead of ending the
        // wait.
        assertEquals(AiTaskWaitAction.Execute, AiPhotoRules.taskWaitAction(" Media_Uploaded "))
        assertEquals(AiTaskWaitAction.Poll, AiPhotoRules.taskWaitAction("running"))
        assertEquals(AiTaskWaitAction.Complete, AiPhotoRules.taskWaitAction("FAILED"))
        assertEquals(AiTaskWaitAction.Poll, AiPhotoRules.taskWaitAction(null))
    }

    @Test
    fun theProgressFollowsTheFurthestStepReached() {
        // The five flags are steps in order. None set gives PreparingService, the first gives
        // CreatingReservation, the first three give PreparingUpload and all five give Processing.
        assertEquals(AiRunningStage.PreparingService, AiPhotoRules.runningStage(false, false, false, false, false))
        assertEquals(AiRunningStage.CreatingReservation, AiPhotoRules.runningStage(true, false, false, false, false))
        assertEquals(AiRunningStage.PreparingUpload, AiPhotoRules.runningStage(true, true, true, false, false))
        assertEquals(AiRunningStage.Processing, AiPhotoRules.runningStage(true, true, true, true, true))
        // A blank detail falls back to the fixed default upload message.
        assertEquals("正在上传媒体，请稍候。", AiPhotoRules.uploadDialogMessage(" "))
    }

    @Test
    fun aTextReadingOffersNoNoteActionsAndANoteDraftIsAppendedOrReplaces() {
        // An OCR result offers no note actions, while a video description offers ReplaceNote.
        assertFalse(AiPhotoResultAction.AppendNote in AiPhotoRules.resultActions(AiPhotoRules.CAPABILITY_PHOTO_OCR))
        assertTrue(AiPhotoResultAction.ReplaceNote in AiPhotoRules.resultActions(AiPhotoRules.CAPABILITY_VIDEO_DESCRIBE))
        // Appending trims both parts and joins them with a newline. Replacing keeps only the new
        // draft, and a blank draft leaves the old note as it was.
        assertEquals("海边\n日落", AiPhotoRules.saveEditableNoteDraft(" 海边 ", " 日落 ", replace = false))
        assertEquals("日落", AiPhotoRules.saveEditableNoteDraft("海边", "日落", replace = true))
        assertEquals("海边", AiPhotoRules.saveEditableNoteDraft("海边", "  ", replace = false))
        // The failure code is trimmed before it is looked up.
        assertEquals("AI 媒体上传失败，请稍后重试。", AiPhotoRules.taskFailureMessage(" AI_UPLOAD_FAILED "))
    }

    @Test
    fun aRecordNamesItsPhotoByItsPlaceInTheListOrSaysItIsGone() {
        // 1:1 was taken at 1_000, earlier than 1:2 at 2_000, so NewestFirst puts it second and the
        // line names it as picture 2 with its note.
        val photos = listOf(photo("1:1", 1_000, "海边"), photo("1:2", 2_000))
        val found = AiHistoryRules.photoSource("1:1", null, photos, SortOrder.NewestFirst)
        assertTrue(found.matched)
        assertEquals("来源：图片2，备注：海边", found.listLine)
        assertEquals("来源图片2，备注海边", found.accessibilityText)
        // A key missing from the list falls back to the trimmed file name and reports the source
        // as not matched.
        val gone = AiHistoryRules.photoSource("1:9", " a.jpg ", photos, SortOrder.NewestFirst)
        assertFalse(gone.matched)
        assertEquals("来源：原图片 a.jpg，当前设备未找到原图片", gone.listLine)
        // Neither "image" nor the blank fourth argument appears in the text, the source line loses
        // its colon, and the selected state opens the sentence.
        assertEquals(
            "已选中，识别记录3，图片 AI 描述，状态成功，来源图片1，摘要，创建时间今天",
            AiHistoryRules.rowAccessibilityText(3, "image", "图片 AI 描述", " ", "成功", "来源：图片1", "摘要", "今天", true, true),
        )
        assertEquals("确认删除已选中的2条识别记录吗？", AiHistoryRules.deleteConfirmTitle(2))
        // In multi-select mode with nothing selected, switching media tabs is refused.
        assertFalse(AiHistoryRules.canSwitchMediaTabs(multiSelect = true, selectedCount = 0))
    }
}
