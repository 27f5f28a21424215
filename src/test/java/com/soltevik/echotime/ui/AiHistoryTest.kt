/*
 * Drives one 识别记录 through the whole activity. A photo's AI description is requested and accepted,
 * and the record then appears under 我的. Its result is appended to the photo's note, its source is
 * opened, and a long press deletes it until the list is empty. Every step waits on semantics nodes
 * by text or content description, not on view-model state.
 */
package com.soltevik.echotime.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 识别记录 from 我的: a record of a photo, its source, its note and its deletion. */
@RunWith(RobolectricTestRunner::class)
class AiHistoryTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StandInsRule is the outer rule, so its setup runs before the activity launches and its
     * teardown runs after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * substring matching is needed because the same description also carries the record's status,
     * source and note.
     */
    private val record1 = hasContentDescription("识别记录1，图片 AI 描述", substring = true)

    @Test
    fun aPhotoRecordOpensItsSourceSavesItsNoteAndIsDeleted() {
        grantPhotoAccess()
        compose.passGates()
        compose.click(photoRow(1))
        compose.click(hasContentDescription("AI 描述"))
        compose.click(hasText("同意并继续"))
        compose.click(hasText("确认"))
        compose.click(hasText("关闭"))
        Espresso.pressBack()
        compose.click(hasText("我的"))
        compose.click(hasContentDescription("识别记录"))
        // The and requires one node that names record 1 and also reads 状态成功 with source 图片1.
        compose.waitFor(record1 and hasContentDescription("状态成功，来源图片1", substring = true))
        // The record's note goes to its photo, whose note then shows in the record's source.
        compose.click(record1)
        compose.waitFor(hasText("识别结果"))
        compose.click(hasText("追加到备注"))
        // The note shows up in the record's own description, so waiting on it proves the note was
        // saved and the list was refreshed.
        compose.waitFor(record1 and hasContentDescription("来源图片1，备注", substring = true))
        compose.click(record1)
        compose.click(hasText("查看来源"))
        compose.waitFor(hasContentDescription("图片1，双击查看详情"))
        Espresso.pressBack()
        // A long press starts the multi-select; the selected record is deleted on the server.
        compose.waitFor(record1)
        compose.onNode(record1).performTouchInput { longClick() }
        compose.waitFor(hasText("已选1条识别记录"))
        compose.click(hasContentDescription("删除"))
        compose.waitFor(hasText("确认删除这条识别记录吗？"))
        // The toolbar icon carries the content description 删除. The dialog's confirm button shows
        // the text 删除 without that description, so .not() picks the button.
        compose.click(hasText("删除") and hasContentDescription("删除").not())
        compose.waitFor(hasText("暂无识别记录"))
    }
}
