/*
 * Checks the place albums built from the photos' GPS tags and from the place service behind
 * StubServers' HTTP handler. turnPlacesOn grants image and media-location access, waits until the
 * view model holds all five photos, then opens 云图集 and switches places on. openWestLake goes on
 * into 杭州市 and its 西湖 entry, until exactly one row shows. The tests then check the view model's
 * place state next to the screen, swap the HTTP handler so the service fails, or call the place
 * repository directly to scan again.
 */
package com.soltevik.echotime.ui

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.data.places.Input
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 云图集: the place albums, from the GPS tags of the stand-in photos and the stand-in place service. */
@RunWith(RobolectricTestRunner::class)
class PlaceAlbumTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    /**
     * Counts the photo rows by whole-label match in the unmerged tree; openWestLake uses it to
     * wait until the place's list shows exactly one row.
     */
    private fun photoRows(): Int = compose.onAllNodes(SemanticsMatcher("photo row") { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()?.let { PHOTO_LABEL.matchEntire(it) } != null
    }, useUnmergedTree = true).fetchSemanticsNodes().size

    /** Through the gates to 云图集 with places on. */
    private fun turnPlacesOn(): EchoTimeViewModel {
        grantPhotoAccess()
        // ACCESS_MEDIA_LOCATION is the permission Android requires before an app may read the
        // location metadata of shared media.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION)
        compose.passGates()
        // The provider is keyed on the activity, so this is the same view model the screen uses,
        // and its state can be read alongside the UI.
        val viewModel = ViewModelProvider(compose.activity)[EchoTimeViewModel::class.java]
        // Calling waitForIdle inside the condition lets the main thread carry the loading on.
        // Places are turned on only after all five photos are known.
        compose.waitUntil(30_000) { compose.waitForIdle(); viewModel.state.value.allPhotos.size == 5 }
        compose.click(hasText("云图集"))
        compose.waitFor(hasText("按拍摄地点整理图片和视频"))
        compose.click(hasContentDescription("开启地点相册"))
        return viewModel
    }

    /** Places on, into 杭州市 and its 西湖 as a photo list. */
    private fun openWestLake(): EchoTimeViewModel {
        val viewModel = turnPlacesOn()
        // garden-gps.jpg is tagged 30°15'32.4"N 120°8'52.8"E, a few hundred metres from 西湖.
        compose.waitFor(hasContentDescription("杭州市，1张图片"))
        // The one tagged photo plus these four untagged ones make up the five.
        compose.waitFor(hasContentDescription("未记录地点，4张图片"))
        compose.click(hasContentDescription("杭州市，1张图片"))
        compose.waitFor(hasContentDescription("全部图片，1张图片"))
        compose.click(hasContentDescription("西湖，1张图片"))
        compose.waitUntil(30_000) { photoRows() == 1 }
        return viewModel
    }

    @Test
    fun theGpsPhotoIsPlacedInItsCityAndTheOthersHaveNoPlace() {
        val viewModel = openWestLake()
        // placeScope pairs the media kind with the id of the place that was opened.
        assertEquals("photo" to "p:hz-west-lake", viewModel.state.value.placeScope)
        // Both single calls throw unless there is exactly one match. So exactly one photo entry
        // must be ready, and its id must be the photoKey of garden-gps.jpg.
        assertEquals("garden-gps.jpg", viewModel.state.value.allPhotos.single { it.photoKey == viewModel.placeEntries("photo").single { e -> e.status == "ready" }.id }.displayName)
        // Opened from the place's list, the detail moves through that list alone.
        compose.click(photoRow(1))
        compose.waitFor(hasContentDescription("图片1，双击查看详情"))
        compose.click(hasContentDescription("下一张"))
        // The list holds only one photo, so 下一张 stays on 图片1.
        compose.waitFor(hasContentDescription("图片1，双击查看详情"))
        assertEquals(0, compose.onAllNodes(hasContentDescription("图片2", substring = true), useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    @Test
    fun aNameThePlaceServiceCouldNotGiveComesWhenTheNetworkIsBack() {
        // The place service cannot be reached during the first scan.
        @Suppress("UNCHECKED_CAST")
        val target = System.getProperties()["stubs.StubServers.handler"] as AtomicReference<HttpHandler>
        // StubServers shares its live handler through a system property. Replacing the reference
        // changes what the running server answers, and the original is kept so it can be delegated
        // to and put back.
        val standIn = target.get()
        // Place requests get a 503 with length -1, which in the JDK HTTP server means no body.
        // Every other request goes to the kept handler, so the rest of the app keeps working.
        target.set(HttpHandler { exchange ->
            if (!exchange.requestURI.path.startsWith("/api/v1/places/")) standIn.handle(exchange)
            else exchange.sendResponseHeaders(503, -1).also { exchange.close() }
        })
        turnPlacesOn()
        // While its name cannot be fetched, the tagged photo is listed under 待更新地点.
        compose.waitFor(hasContentDescription("待更新地点，1张图片"))
        // The handler is restored before the network event, so the retry the test expects reaches
        // a working service.
        target.set(standIn)
        val connectivity = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        // The connectivity shadow keeps the callbacks the app registered; calling onAvailable on
        // each of them stands for the network coming back.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        compose.waitFor(hasContentDescription("杭州市，1张图片"))
    }

    @Test
    fun aManualPlaceSticksOverTheNextScan() {
        val viewModel = openWestLake()
        compose.click(hasContentDescription("调整地点"))
        compose.onNode(hasSetTextAction() and hasText("国家或地区")).performTextInput("中国")
        compose.onNode(hasSetTextAction() and hasText("城市")).performTextInput("苏州")
        compose.click(hasText("保存"))
        compose.waitFor(hasContentDescription("苏州，1张图片"))
        compose.waitFor(hasContentDescription("未记录地点，4张图片"))
        // A forced scan of the same photos keeps the manual entry.
        val inputs = viewModel.state.value.allPhotos.map { Input(it.photoKey, it.contentUri, "${it.dateModified}:${it.size}", false) }
        // Builds one Input per loaded photo (key, content URI, dateModified and size joined by a
        // colon, and false). It then calls update on Dispatchers.IO, off the main thread, with
        // true for a forced scan and callbacks that do nothing, and gets back the scanned entries.
        val scanned = runBlocking(Dispatchers.IO) { viewModel.placeRepository.update(inputs, true, { _, _ -> }, {}) }
        // Only the manual entry is ready, and it still names 苏州, not the city the GPS tag would
        // give.
        assertEquals(listOf("苏州"), scanned.filter { it.status == "ready" }.map { it.cityName })
        assertEquals(0, compose.onAllNodes(hasContentDescription("杭州市，1张图片"), useUnmergedTree = true).fetchSemanticsNodes().size)
    }
}
