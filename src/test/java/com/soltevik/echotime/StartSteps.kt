package com.soltevik.echotime

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.ui.EchoTimeViewModel
import com.soltevik.echotime.ui.PhotoBatchRuntime
import java.io.File
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource
import stubs.StubMediaStore
import stubs.StubServers

// The steps a user takes through the start's gates, shared by Start and the tests.

internal const val TEST_PHONE = "13800000000"
private const val WAIT_MILLIS = 60_000L

/**
 * Starts the stand-ins before the activity: the servers (their accounts forgotten) and the media
 * store with the files of the folder in -Dstubs.media (stubs/media by default). The database
 * outlives a test in the JVM, so its tables are emptied too.
 */
internal class StandInsRule : ExternalResource() {
    override fun before() {
        StubServers.start()
        StubServers.reset()
        StubMediaStore.install(File(System.getProperty("stubs.media", "stubs/media")))
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Room refuses the main thread, which is the test's thread under Robolectric.
        thread { EchoTimeDatabase.get(context).clearAllTables() }.join()
        // Robolectric keeps the process from one test to the next, with its singletons: the batch runtime,
        // and the view-model factory that would hand the first test's Application to every later view model.
        PhotoBatchRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The start's update check runs once a process: each test is a new start.
        EchoTimeViewModel::class.java.getDeclaredField("processUpdateCheck").apply { isAccessible = true }.set(null, null)
        // So are the file provider's folders, which would stay the first test's.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}

internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) {
    waitUntil(WAIT_MILLIS) {
        onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() || scrolledTo(matcher)
    }
}

/**
 * A row below the screen's edge is not composed yet: scroll a list to it, as a user would. Only
 * vertical lists: searching the root pager would turn it to another tab.
 */
private fun ComposeTestRule.scrolledTo(matcher: SemanticsMatcher): Boolean {
    val lists = onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    return (0 until lists.fetchSemanticsNodes().size).any { index ->
        runCatching { lists[index].performScrollToNode(matcher) }.isSuccess
    }
}

internal fun ComposeTestRule.click(matcher: SemanticsMatcher) {
    waitFor(matcher)
    onNode(matcher).performClick()
    waitForIdle()
}

internal fun ComposeTestRule.acceptConsent() = click(hasContentDescription("同意并继续"))

internal fun ComposeTestRule.acceptDisclaimer() {
    waitFor(hasText("免责声明"))
    click(hasText("同意"))
}

internal fun ComposeTestRule.requestLoginCode(phone: String = TEST_PHONE) {
    waitFor(hasText("内测登录"))
    onNode(hasSetTextAction() and hasText("手机号")).performTextInput(phone)
    click(hasContentDescription("获取验证码"))
    waitUntil(WAIT_MILLIS) { StubServers.smsCode(phone) != null }
}

internal fun ComposeTestRule.enterCodeAndLogin(code: String) {
    onNode(hasSetTextAction() and hasText("验证码")).performTextInput(code)
    click(hasContentDescription("登录"))
}

/**
 * Consent, disclaimer and the beta login with the code the sign-in stand-in sent; ends on the
 * home.
 */
internal fun ComposeTestRule.passGates(phone: String = TEST_PHONE) {
    acceptConsent()
    acceptDisclaimer()
    requestLoginCode(phone)
    enterCodeAndLogin(StubServers.smsCode(phone)!!)
    waitFor(hasText("我的"))
    dismissUpdateOffer()
}

/**
 * The start's update check offers the stand-in's newer version over the home; like a user who
 * wants to go on, this closes the offer where it shows.
 */
internal fun ComposeTestRule.dismissUpdateOffer() {
    waitForIdle()
    if (onAllNodes(hasText("稍后再说")).fetchSemanticsNodes().isNotEmpty()) click(hasText("稍后再说"))
}

/**
 * Every text and content description on the screen, dialogs included, in tree order.
 */
internal fun ComposeTestRule.screenTexts(): List<String> {
    fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + node.children.flatMap(::texts)
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
}
