/*
 * Checks the photo home under Robolectric and holds the helpers that other UI tests in this
 * package share. PHOTO_LABEL parses a row's spoken label, photoRow turns it into a semantics
 * matcher for one numbered row, and grantPhotoAccess grants the image permission on the
 * application's shadow. Each test gets through the gates with passGates and waits for row 5, so
 * that the list of five photos is loaded. It then either compares the labels in both sort orders
 * or drives the permission request and its result by hand.
 */
package com.soltevik.echotime.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.passGates
import com.soltevik.echotime.screenTexts
import com.soltevik.echotime.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The photo rows' spoken labels, e.g. "图片1，拍摄时间：2024年5月1日 8点05分。". */
internal val PHOTO_LABEL = Regex("(已选中，)?图片(\\d+)，拍摄时间：\\d{4}年\\d+月\\d+日 \\d+点\\d{2}分(，.*)?。")

/**
 * Reads the node's first content description and needs the whole label to match. Group 2 must
 * equal the number as text, and group 1 (the 已选中 prefix) must be present exactly when selected is
 * true. So "图片3，拍摄时间：…。" matches photoRow(3) but neither photoRow(3, true) nor photoRow(30). A
 * node without a description never matches.
 */
internal fun photoRow(number: Int, selected: Boolean = false) = SemanticsMatcher("photo row $number") { node ->
    val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()
    val match = description?.let { PHOTO_LABEL.matchEntire(it) }
    match != null && match.groupValues[2] == number.toString() && (match.groupValues[1].isNotEmpty() == selected)
}

/**
 * Must run before the app checks its permission; the second test leaves it out and gets the 授权访问照片
 * entry instead of the list.
 */
internal fun grantPhotoAccess() {
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
}

// A tall screen, so that the whole list of five photos is laid out at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PhotoHomeTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * Walks the unmerged tree, where each row's description sits on its own node, and keeps the
     * labels in tree order, so index 0 is the top row. The plain index get cannot throw, because
     * the matcher already required a description.
     */
    private fun photoLabels(): List<String> =
        compose.onAllNodes(SemanticsMatcher("photo row") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()?.let { PHOTO_LABEL.matches(it) } == true
        }, useUnmergedTree = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.ContentDescription].first() }

    @Test
    fun photoHomeListsEveryPhotoWithItsLabelAndTogglesTheSortOrder() {
        grantPhotoAccess()
        compose.passGates()
        // The five images of the stand-in media store, numbered from 1 in the list's order.
        compose.waitFor(photoRow(5))
        val newestFirst = photoLabels()
        assertEquals((1..5).toList(), newestFirst.map { PHOTO_LABEL.matchEntire(it)!!.groupValues[2].toInt() })
        compose.click(hasContentDescription("排序：日期新到旧"))
        compose.waitFor(hasText("已按最近加入旧到新排序"))
        compose.waitFor(hasContentDescription("排序：日期旧到新"))
        // The same times, now oldest first: the list reads in the other order.
        val times = { labels: List<String> -> labels.map { it.substringAfter("，") } }
        // The number part up to the first full-width comma is cut off, because rows are numbered
        // again in list order after the sort; only the times show that the order was reversed.
        assertEquals(times(newestFirst).reversed(), times(photoLabels()))
    }

    @Test
    fun withoutMediaAccessThePhotoHomeAsksForItAndLoadsOnceGranted() {
        compose.passGates()
        compose.click(hasContentDescription("授权访问照片", substring = true))
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_IMAGES in request.requestedPermissions)
        // The user allows it in the system's dialog.
        grantPhotoAccess()
        // Robolectric records the request but never answers it. The test therefore delivers the
        // result itself, with the recorded request code and every permission granted, after
        // granting it on the shadow so that the app's own check agrees.
        compose.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.waitFor(photoRow(5))
    }

}
