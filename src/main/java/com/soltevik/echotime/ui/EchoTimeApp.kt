/*
 * Draws the whole app: one EchoTimeViewModel state flow feeds a chain of gates and then the home
 * navigation. Consent is read from PrivacyConsentStore first, and only after it is accepted does
 * the view model start and the cleanups run. A single `when` then picks exactly one stage
 * (nothing, the disclaimer, the checking box, the beta block, a forced login or the home) from
 * state fields in a fixed priority. The home holds one NavController with three bottom-bar roots,
 * a top-tab pager on each of the two media roots, and many pushed routes. A message bubble floats
 * over every stage after consent, and the top-level lambdas and DISCLAIMER_TEXT supply fixed
 * labels and text.
 */
package com.soltevik.echotime.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.soltevik.echotime.BuildConfig
import com.soltevik.echotime.data.privacy.PrivacyConsentStore
import com.soltevik.echotime.data.share.SharePackageRepository
import com.soltevik.echotime.domain.model.AppUpdateManifest
import com.soltevik.echotime.domain.rules.AccountEntryAction
import com.soltevik.echotime.domain.rules.AccountEntryRules
import com.soltevik.echotime.domain.rules.AccountServerRules
import com.soltevik.echotime.domain.rules.AppUpdateRules
import com.soltevik.echotime.domain.rules.BetaAccessGateRules
import com.soltevik.echotime.domain.rules.LoginGateRules
import com.soltevik.echotime.domain.rules.NavigationChromeRules
import com.soltevik.echotime.domain.rules.UiBrandRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EchoDialogScrollableText
import com.soltevik.echotime.ui.components.EchoPlainListCard
import com.soltevik.echotime.ui.theme.EchoTimePalette
import com.soltevik.echotime.ui.theme.EchoTimeTheme
import com.soltevik.echotime.ui.theme.panelShape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Download prompt buttons
internal val cancelDownloadText: @Composable RowScope.() -> Unit = { Text("取消下载") }

/**
 * Being top-level values, each label lambda is created once and the same instance is passed on
 * every recomposition; the RowScope receiver lets it go straight into a button's content slot,
 * while the receiver-less ones fit title, text or placeholder slots.
 */
internal val remindLaterText: @Composable RowScope.() -> Unit = { Text("稍后再说") }

// Album name dialog
internal val albumNameDialogTitle: @Composable () -> Unit = { Text("提示") }

/**
 * Takes no receiver, so it fits a text field's placeholder or label parameter, unlike the button
 * labels.
 */
internal val albumNamePlaceholder: @Composable () -> Unit = { Text("请输入图集名称") }

internal val albumNameConfirmText: @Composable RowScope.() -> Unit = { Text("确定") }

internal val albumExistsText: @Composable () -> Unit = { Text("图集已存在") }

/**
 * Shows the same text as newAlbumCancelText but is a separate value, so changing one label leaves
 * the other as it is.
 */
internal val albumNameCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

// New album dialog
internal val newAlbumTitle: @Composable () -> Unit = { Text("新建图集") }

/**
 * Kept apart from albumNameCancelText, so each dialog's cancel label can change on its own.
 */
internal val newAlbumCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

// Collection name dialog
internal val collectionNameDialogTitle: @Composable () -> Unit = { Text("提示") }

/**
 * Counterpart of albumNamePlaceholder for collections, with the same slot shape; the album and
 * collection sets stay parallel value for value.
 */
internal val collectionNamePlaceholder: @Composable () -> Unit = { Text("请输入影集名称") }

internal val collectionNameConfirmText: @Composable RowScope.() -> Unit = { Text("确定") }

internal val collectionExistsText: @Composable () -> Unit = { Text("影集已存在") }

/**
 * Same split as the album cancel labels: identical text, but separate from
 * newCollectionCancelText.
 */
internal val collectionNameCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

// New collection dialog
internal val newCollectionTitle: @Composable () -> Unit = { Text("新建影集") }

internal val newCollectionCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

// Menu entries
internal val batchRecognizeText: @Composable () -> Unit = { Text("批量识别未备注图片") }

/**
 * Menu labels take no receiver, matching a menu item's plain composable text parameter.
 */
internal val findBlackImagesText: @Composable () -> Unit = { Text("查找全黑图片") }

/**
 * The last of the fixed labels; any new menu entry text follows the same shape.
 */
internal val refreshListText: @Composable () -> Unit = { Text("刷新列表") }

/**
 * Body of the disclaimer dialog that follows the privacy consent.
 */
internal const val DISCLAIMER_TEXT =
    "听见时光是一款辅助工具，帮助你为手机中的照片和视频添加备注，并配合读屏软件朗读。\n" +
        "\n" +
        "备注、图集和影集保存在本机。卸载应用或清除应用数据后，这些内容将无法恢复，请自行留意。\n" +
        "\n" +
        "AI 描述和文字识别的结果由程序自动生成，可能不准确或不完整，仅供参考，请勿作为重要决定的唯一依据。\n" +
        "\n" +
        "在应用中删除照片或视频，会删除手机中的原文件，请在确认前仔细核对。"

// The root routes, in the order of UiBrandRules.BOTTOM_TAB_LABELS.
private val rootRoutes = listOf("album", "video", "mine")

/**
 * The whole UI. The gates come in order: the privacy consent, the disclaimer, the beta check
 * with its block, and the beta login; only then the home with its three root tabs.
 */
@Composable
fun EchoTimeApp() {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so it outlives
    // configuration changes, and this one object is handed to every screen and host below.
    val viewModel: EchoTimeViewModel = viewModel()
    // The State object is kept alongside the delegated value because cleanupArchivePackagesAtStart
    // receives it, and reading its value later yields the current state, not the one seen when the
    // effect began.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    val context = LocalContext.current
    // Called before the theme and every gate, so it stays in composition whatever stage is
    // showing.
    PreserveMediaCustomActionOrder()
    // The theme is keyed on state.displayMode, so changing that setting restyles every stage,
    // including the gates.
    EchoTimeTheme(state.displayMode) {
        // Seeded once from the store; after that only onAccept flips it, and it writes the store
        // first, so a recreated activity reading the store again starts past the consent screen.
        var consentAccepted by remember { mutableStateOf(PrivacyConsentStore.isAccepted(context)) }
        if (!consentAccepted) {
            PrivacyConsentScreen(
                onAccept = {
                    PrivacyConsentStore.accept(context)
                    consentAccepted = true
                },
            )
        } else {
            // Nothing reads media, restores the account or goes online before the consent.
            LaunchedEffect(Unit) {
                // Keyed on Unit, so it runs once per entry into this branch; a recreated activity
                // enters again and calls start() again on the same retained view model. The cache
                // cleanup goes to Dispatchers.IO after start() returns, keeping the file work off
                // the main thread.
                viewModel.start()
                withContext(Dispatchers.IO) { cleanupAiVideoCache(context) }
            }
            // The archive cleanup waits for the settings, which hold its period.
            LaunchedEffect(state.settingsLoaded) {
                // The key restarts the effect whenever settingsLoaded changes; the check makes the
                // first run, while it is still false, do nothing, so the cleanup runs as soon as
                // it turns true.
                if (state.settingsLoaded) {
                    // A fresh SharePackageRepository is built from the context on each run.
                    cleanupArchivePackagesAtStart(SharePackageRepository(context), uiState)
                }
            }
            // Compile-time BuildConfig flag; it is passed as `enforced` to both gate rules below,
            // so a build with it false leaves the choice of checking and forced login to those
            // rules with enforcement off.
            val enforced = BuildConfig.ECHOTIME_BETA_ACCESS_ENFORCED
            val betaBlock = state.betaAccessBlock
            Box(Modifier.fillMaxSize()) {
                // The first true branch wins, so the order is the priority. Nothing is drawn until
                // the settings load, so the disclaimer flag is never judged on its default.
                // Example: settings loaded, disclaimer accepted, beta not initialized: the
                // checking box shows even if betaAccessBlock is already set.
                when {
                    !state.settingsLoaded -> Unit
                    // The dialog stays up for as long as state.disclaimerAccepted is false; its
                    // button only calls the action built here.
                    !state.disclaimerAccepted -> DisclaimerDialog(AcceptDisclaimerAction(viewModel))
                    // While betaAccessInitialized is false the `||` short-circuits and the rule is
                    // not called, so when the rule does run it always receives betaPolicyChecked =
                    // true.
                    !state.betaAccessInitialized ||
                        BetaAccessGateRules.shouldShowChecking(
                            enforced = enforced,
                            accountSessionLoaded = state.accountSessionLoaded,
                            betaPolicyChecked = state.betaAccessInitialized,
                        ) -> checkStatusBox()
                    // The block branch sits above the login branch, so a blocked version never
                    // reaches the login screen. AppUpdateDialogs is drawn here too, so update
                    // dialogs driven by state can appear over the block screen, not only over the
                    // home.
                    betaBlock != null -> {
                        BetaAccessBlockScreen(betaBlock, state.availableUpdate, DownloadAvailableUpdateAction(viewModel))
                        AppUpdateDialogs(state, viewModel)
                    }
                    // By the time this branch is tested, betaBlock is null (the branch above takes
                    // every non-null case), so versionBlocked here is always false.
                    BetaAccessGateRules.shouldForceLogin(
                        enforced = enforced,
                        accountSessionLoaded = state.accountSessionLoaded,
                        betaPolicyChecked = state.betaAccessInitialized,
                        versionBlocked = betaBlock != null,
                        loggedIn = state.accountUserId != null,
                    ) -> AccountLoginScreen(
                        state = state,
                        viewModel = viewModel,
                        title = BetaAccessGateRules.LOGIN_TITLE,
                        reason = BetaAccessGateRules.LOGIN_REASON,
                    )
                    else -> {
                        // The home and the update dialogs share the Box; the dialogs come after,
                        // so they are drawn above it.
                        EchoTimeHome(state, viewModel)
                        AppUpdateDialogs(state, viewModel)
                    }
                }
                // Placed outside the `when`, so messages show on every stage after consent,
                // checking and login included; the 96 dp bottom padding lifts the bubble well
                // above the bottom edge.
                MessageBubble(
                    message = state.message,
                    messageId = state.messageId,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = 96.dp),
                )
            }
        }
    }
}

/**
 * It has no dismiss path: back and outside taps are ignored until the user accepts.
 */
@Composable
private fun DisclaimerDialog(onAccept: () -> Unit) {
    // Only a confirm button is given, so pressing it is the single way out of the dialog.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = onAccept) { Text("同意") } },
        title = { Text("免责声明") },
        text = { EchoDialogScrollableText(ComposableSingletonsEchoTimeAppKt.disclaimerContent) },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}

/**
 * The update is shown only where the block allows updating and the check found one.
 */
@Composable
private fun BetaAccessBlockScreen(block: BetaAccessBlock, update: AppUpdateManifest?, onUpdate: () -> Unit) {
    // Scrolls, so a long block message plus update notes stay reachable on small screens.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The block message always shows, whether or not an update is offered.
        Text(block.message, style = MaterialTheme.typography.bodyLarge, color = EchoTimePalette.textPrimary)
        // Both conditions are needed. Example: allowUpdate is true but the check found nothing, so
        // update is null and only the message is shown.
        if (block.allowUpdate && update != null) {
            Text(AppUpdateRules.dialogTitle(update), style = MaterialTheme.typography.titleMedium)
            Text(AppUpdateRules.dialogMessage(update), style = MaterialTheme.typography.bodyLarge)
            // Text and contentDescription match, so a screen reader announces the visible label.
            AccessibleTextButton(text = "立即更新", contentDescription = "立即更新", onClick = onUpdate, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * SMS login, used by the beta gate and by 我的. The phone and code are checked by
 * AccountServerRules before anything is sent.
 */
@Composable
internal fun AccountLoginScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    title: String,
    reason: String?,
) {
    // The window title gets the same title string as the heading below.
    WindowAccessibilityTitle(title)
    // rememberSaveable keeps the typed phone and code across configuration changes and saved-state
    // restore; both start empty.
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // The SMS button label is worked out from three state fields: whether a request is in flight,
    // the cooldown left, and whether a code was already requested.
    val smsText = AccountServerRules.smsRequestButtonText(
        isRequesting = state.accountSmsRequesting,
        cooldownSeconds = state.accountSmsCooldownSeconds,
        hasRequested = state.accountSmsCodeRequested,
    )
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
        // The 我的 login route passes a null reason, so there this line is left out; the beta gate
        // passes LOGIN_REASON.
        reason?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = { Text("手机号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        // Enabled and labelled from the same request and cooldown fields, so the label and the
        // enabled state change together; the phone is sent as typed.
        AccessibleTextButton(
            text = smsText,
            contentDescription = smsText,
            enabled = AccountServerRules.isSmsRequestButtonEnabled(state.accountSmsRequesting, state.accountSmsCooldownSeconds),
            onClick = { viewModel.requestAccountSms(phone) },
            tone = AccessibleButtonTone.Secondary,
            modifier = Modifier.fillMaxWidth(),
        )
        // Only the keyboard type changes; no visual transformation is set, so the code stays
        // visible as it is entered.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("验证码") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled only while accountLoggingIn is true; the phone and code are passed exactly as
        // typed.
        AccessibleTextButton(
            text = "登录",
            contentDescription = "登录",
            enabled = !state.accountLoggingIn,
            onClick = { viewModel.loginWithSms(phone, code) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Home shell: one NavController serves every route, the bottom bar switches between the three
 * roots, lifecycle events are forwarded to the view model, and the batch, AI and share-method
 * hosts come after the NavHost inside the Scaffold content, so they sit above whichever route is
 * showing.
 */
@Composable
private fun EchoTimeHome(state: EchoTimeUiState, viewModel: EchoTimeViewModel) {
    val navController = rememberNavController()
    // Built with the NavController, so the same begin-share action and archive manager opener are
    // used by album sets, collection sets, archive routes and the share dialog.
    val packageShare = rememberPackageShare(state, viewModel, navController)
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null until the graph sets its first entry; the navigation rules receive that null as it is.
    val route = backStackEntry?.destination?.route
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val chrome = NavigationChromeRules.rootTabNavigationConfig()
    val context = LocalContext.current
    // Written through the handler and read by ShareMethodDialog; unkeyed, so it lasts as long as
    // the home is composed.
    val shareRequest = remember { mutableStateOf<ShareRequest?>(null) }
    // Rebuilt only when context or viewModel change, and provided below through LocalRequestShare
    // so any route can start a share.
    val onRequestShare = remember(context, viewModel) { RequestShareHandler2(shareRequest, context, viewModel) }
    // Each ON_RESUME launches a refresh in the remembered scope, which is cancelled when the home
    // leaves composition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch { viewModel.refreshAfterForeground() }
    }
    // START and STOP are paired, so the batch runtime sees the foreground flag turn on when the UI
    // becomes visible and off when it is hidden.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { viewModel.batchRuntime.setForeground(true) }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { viewModel.batchRuntime.setForeground(false) }
    // Enabled only when the rule says to finish; in every other case back falls through to the
    // NavController, which pops its stack.
    BackHandler(enabled = NavigationChromeRules.rootBackAction(route) == NavigationChromeRules.RootBackAction.FinishApp) {
        activity?.finish()
    }
    Scaffold(
        bottomBar = {
            if (NavigationChromeRules.shouldShowBottomNavigation(route)) {
                // Drawn only when the rule allows it for the current route.
                NavigationBar {
                    // The index links rootRoutes to BOTTOM_TAB_LABELS, so both lists must keep the
                    // same order and length; index 2 is "mine", which MineScreen also uses for its
                    // title.
                    rootRoutes.forEachIndexed { index, target ->
                        NavigationBarItem(
                            selected = route == target,
                            onClick = {
                                if (NavigationChromeRules.shouldNavigateRoot(route, target)) {
                                    // Pops back to the start destination, saving the stack being
                                    // left and restoring the target's, with the flags taken from
                                    // the chrome config. Example: from a photo detail, tapping the
                                    // video tab saves the album stack, and tapping back returns to
                                    // that detail.
                                    navController.navigate(target) {
                                        // findStartDestination gives the "album" route's
                                        // destination, the startDestination of the NavHost below.
                                        popUpTo(navController.graph.findStartDestination().id) {
                                            saveState = chrome.saveState
                                        }
                                        launchSingleTop = chrome.launchSingleTop
                                        restoreState = chrome.restoreState
                                    }
                                }
                            },
                            icon = {},
                            label = { Text(UiBrandRules.BOTTOM_TAB_LABELS[index]) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        MediaDeleteHost(viewModel) {
        // Provided inside MediaDeleteHost, so every route composed by the NavHost can read
        // onRequestShare.
        CompositionLocalProvider(LocalRequestShare provides onRequestShare) {
        // Enter and exit both fade over chrome.transitionMillis.
        NavHost(
            navController = navController,
            startDestination = "album",
            modifier = Modifier.padding(padding),
            enterTransition = { fadeIn(tween(chrome.transitionMillis)) },
            exitTransition = { fadeOut(tween(chrome.transitionMillis)) },
        ) {
            // The page lambda gets the pager index; each line checks that index against one tab,
            // so an index matching none shows an empty page.
            composable("album") {
                // The labels are mapped from the enum order, so the pager index equals the index
                // into AlbumHomeTab.entries.
                RootPagerScreen(UiBrandRules.PHOTO_HOME_TITLE, AlbumHomeTab.entries.map { it.label }) {
                    if (AlbumHomeTab.entries[it] == AlbumHomeTab.Photos) PhotoHomeScreen(state, viewModel, navController)
                    if (AlbumHomeTab.entries[it] == AlbumHomeTab.Albums) AlbumSetScreen(state, viewModel, navController, onRequestPackageShare = packageShare.beginPackageShare)
                    if (AlbumHomeTab.entries[it] == AlbumHomeTab.Cloud) PlaceCloudTab(state, viewModel, navController, "photo")
                }
            }
            // A missing argument becomes an empty string through orEmpty, so the detail screen
            // gets "" rather than null.
            composable(PHOTO_DETAIL_ROUTE) { entry ->
                val args = { name: String -> entry.arguments?.getString(name).orEmpty() }
                PhotoDetailScreen(state, viewModel, navController, args("mode"), args("sourceKind"), args("sourceId"), args("photoKey"))
            }
            // Same pattern as the album root, over VideoHomeTab.
            composable("video") {
                RootPagerScreen(UiBrandRules.VIDEO_HOME_TITLE, VideoHomeTab.entries.map { it.label }) {
                    if (VideoHomeTab.entries[it] == VideoHomeTab.Videos) VideoHomeScreen(state, viewModel, navController)
                    if (VideoHomeTab.entries[it] == VideoHomeTab.Collections) VideoCollectionSetScreen(state, viewModel, navController, onRequestPackageShare = packageShare.beginPackageShare)
                    if (VideoHomeTab.entries[it] == VideoHomeTab.Cloud) PlaceCloudTab(state, viewModel, navController, "video")
                }
            }
            // Like the photo detail, but with no sourceKind argument.
            composable(VIDEO_DETAIL_ROUTE) { entry ->
                val args = { name: String -> entry.arguments?.getString(name).orEmpty() }
                VideoDetailScreen(state, viewModel, navController, args("mode"), args("sourceId"), args("videoKey"))
            }
            // MineScreen places the slots in this order: billing, then updates, then settings.
            composable("mine") {
                MineScreen(state, onLogin = { navController.navigate("login") }, onOpenAccount = { navController.navigate("account") },
                    updateEntries = { MineAppUpdateEntries(state, viewModel, onOpenHistory = { navController.navigate("update/history") }) },
                    settingsEntries = {
                        MineArchivePackagesEntry(packageShare.openArchivePackageManager)
                        MineSettingsEntries(onNavigate = { navController.navigate(it) })
                    },
                    billingEntries = {
                        MineBillingEntries(state, onNavigate = { navController.navigate(it) })
                        MineAiHistoryEntry(state, onOpen = { navController.navigate(AI_HISTORY_ROUTE) }, onLogin = { navController.navigate("login") })
                    })
            }
            // Reached from the update history entry in 我的.
            composable("update/history") {
                UpdateHistoryScreen(state, viewModel)
            }
            // Account routes go back with popBackStack, returning to whichever route pushed them.
            composable("account") {
                AccountCenterScreen(state, viewModel, onBack = { navController.popBackStack() }, onNavigate = { navController.navigate(it) })
            }
            composable("account/phone") {
                AccountPhoneScreen(state, viewModel, onBack = { navController.popBackStack() })
            }
            composable("devices") {
                AccountDevicesScreen(state, viewModel, onBack = { navController.popBackStack() })
            }
            composable("account/delete") {
                AccountDeleteScreen(state, viewModel, onBack = { navController.popBackStack() })
            }
            // These builders add further routes to the same graph, all sharing the NavController,
            // state and view model.
            settingsRoutes(navController, state, viewModel)
            billingRoutes(navController, state, viewModel)
            blackPhotoRoutes(navController, state, viewModel)
            albumRoutes(navController, state, viewModel)
            aiHistoryRoutes(navController, state, viewModel)
            videoCollectionRoutes(navController, state, viewModel)
            archivePackageRoutes(navController, state, viewModel, packageShare.beginPackageShare)
            // Used by 我的 and the AI history entry.
            composable("login") {
                AccountLoginScreen(state = state, viewModel = viewModel, title = "登录", reason = null)
                // Back to 我的 once the login has gone through.
                LaunchedEffect(state.accountUserId) {
                    // Keyed on accountUserId, so it pops once the login succeeds; if the route
                    // opens while already logged in, it pops at once.
                    if (state.accountUserId != null) navController.popBackStack()
                }
            }
        }
        }
        }
        // Composed after the MediaDeleteHost block, so it sits above the routes in the same
        // content box.
        PhotoBatchHost(state, viewModel, navController)
        AiDialogsHost(state, viewModel, navController)
        // Shows only while shareRequest holds a request.
        ShareMethodDialog(shareRequest, context, onPackageShare = packageShare.beginPackageShare)
    }
}

/**
 * A root page with its top tabs; the lists of each tab come with their own screens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RootPagerScreen(title: String, tabLabels: List<String>, page: @Composable (Int) -> Unit = {}) {
    // The same title is used for the window title on every tab.
    WindowAccessibilityTitle(title)
    // The page count comes from the number of labels, so labels and pages always match.
    val pagerState = rememberPagerState { tabLabels.size }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        // The selected tab follows the pager's currentPage, so swiping moves the tab highlight
        // too.
        PrimaryTabRow(selectedTabIndex = pagerState.currentPage) {
            tabLabels.forEachIndexed { index, label ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                    text = { Text(label) },
                )
            }
        }
        // Each page fills the pager, so screens can align content within it.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
            Box(Modifier.fillMaxSize()) { page(index) }
        }
    }
}

/**
 * 我的 page: an account card or a login prompt, then the slot contents the caller supplies.
 */
@Composable
private fun MineScreen(state: EchoTimeUiState, onLogin: () -> Unit, onOpenAccount: () -> Unit, updateEntries: @Composable () -> Unit = {}, settingsEntries: @Composable () -> Unit = {}, billingEntries: @Composable () -> Unit = {}) {
    // Index 2 of BOTTOM_TAB_LABELS, the label of the "mine" tab.
    WindowAccessibilityTitle(UiBrandRules.BOTTOM_TAB_LABELS[2])
    val loggedIn = state.accountUserId != null
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The account card appears only once an account user id is set.
        if (loggedIn) {
            EchoPlainListCard {
                Text(
                    text = state.accountNickname ?: state.accountPhoneMasked ?: "已登录",
                    style = MaterialTheme.typography.titleMedium,
                )
                // The phone shows as a second line only when the nickname took the title. Example:
                // nickname null and phone set: the phone is the title and no second line appears.
                if (state.accountNickname != null) state.accountPhoneMasked?.let { Text(it) }
                AccessibleTextButton(
                    text = "账号中心",
                    contentDescription = "账号中心",
                    onClick = onOpenAccount,
                    tone = AccessibleButtonTone.Secondary,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Whether the login prompt shows is decided by AccountEntryRules for the current login
        // flag.
        if (AccountEntryAction.Login in AccountEntryRules.mineAccountActions(loggedIn)) {
            EchoPlainListCard {
                Text(LoginGateRules.MINE_LOGGED_OUT_PROMPT_TITLE, style = MaterialTheme.typography.titleMedium)
                AccessibleTextButton(
                    text = LoginGateRules.GO_LOGIN_TEXT,
                    contentDescription = LoginGateRules.GO_LOGIN_TEXT,
                    onClick = onLogin,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Slot order here fixes the order of the sections on the page.
        billingEntries()
        updateEntries()
        settingsEntries()
    }
}

/**
 * Each new messageId shows its text for a few seconds; the polite live region lets screen
 * readers read it without cutting off other speech.
 */
@Composable
private fun MessageBubble(message: String?, messageId: Long, modifier: Modifier) {
    // Holds the id with the text, so the shown text stays fixed even if message changes while the
    // bubble is up.
    var bubble by remember { mutableStateOf<BubbleMessage?>(null) }
    // Keyed only on messageId: a new id cancels the running delay, replaces the bubble and
    // restarts the timer.
    LaunchedEffect(messageId) {
        // A null message or an id of 0 or less shows nothing.
        if (message != null && messageId > 0L) {
            bubble = BubbleMessage(messageId, message)
            // 3,000 ms, after which the bubble is cleared.
            delay(3_000)
            bubble = null
        }
    }
    bubble?.let {
        Text(
            text = it.text,
            color = Color.White,
            modifier = modifier
                .background(EchoTimePalette.bubble, panelShape)
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}
