/*
 * Builds the settings screens and registers their routes. settingsRoutes maps the list route, a
 * per-category route and the about route to composables. The list shows one button per title from
 * UiCopyRules.settingsCategoryTitles, and each button opens the first category of the page at the
 * same index in settingsPages. A category screen finds its page by searching settingsPages for the
 * category, takes the title at that index and draws one section for each category on the page.
 * Sections read their values from EchoTimeUiState and write through callbacks remembered per
 * viewModel, using the shared switch and radio rows at the end of the file.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import com.soltevik.echotime.domain.model.DetailMenuAction
import com.soltevik.echotime.domain.model.MediaSpeechField
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.DetailBottomMenuRules
import com.soltevik.echotime.domain.rules.DisplayMode
import com.soltevik.echotime.domain.rules.SharePackageRules
import com.soltevik.echotime.domain.rules.UiCopyRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EchoPlainListCard
import com.soltevik.echotime.ui.components.HeaderRow

/**
 * Serves as both the heading of the settings list and the label of its 我的 entry.
 */
internal const val SETTINGS_TITLE = "设置"

/**
 * The pages of 设置, in the order of UiCopyRules.settingsCategoryTitles(): each page shows the
 * categories listed for it, and its route names the first of them. 列表播报 holds the photo and
 * the video lists; 显示设置 holds the display mode beside the quick remark switch.
 */
private val settingsPages: List<List<SettingsCategory>> = listOf(
    listOf(SettingsCategory.PhotoSpeech, SettingsCategory.VideoSpeech),
    listOf(SettingsCategory.QuickRemark),
    listOf(SettingsCategory.AiFeatures),
    listOf(SettingsCategory.DetailAnnouncement),
    listOf(SettingsCategory.DetailBottomMenu),
    listOf(SettingsCategory.ShareCompression),
    listOf(SettingsCategory.ForegroundNewMedia),
)

/**
 * The routes "settings", "settings/{category}" (a SettingsCategory name) and "about".
 */
internal fun NavGraphBuilder.settingsRoutes(
    navController: NavController,
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
) {
    // The list navigates by enum name, and the category route reads that name back with valueOf.
    composable("settings") {
        SettingsListScreen(
            onOpen = { navController.navigate("settings/${it.name}") },
            onBack = { navController.popBackStack() },
        )
    }
    // The argument must match a SettingsCategory name exactly, because valueOf takes the string as
    // it is.
    composable("settings/{category}") { entry ->
        val category = SettingsCategory.valueOf(entry.arguments?.getString("category").orEmpty())
        SettingsCategoryScreen(category, state, viewModel, onBack = { navController.popBackStack() })
    }
    composable("about") {
        AboutScreen(onBack = { navController.popBackStack() })
    }
}

/**
 * The 我的 entries of 设置 and 关于听见时光.
 */
@Composable
internal fun MineSettingsEntries(onNavigate: (String) -> Unit) {
    // Each pair is a label and the route given to onNavigate; the label also serves as the content
    // description.
    listOf(SETTINGS_TITLE to "settings", UiCopyRules.mineAboutEntryLabel() to "about").forEach { (label, route) ->
        AccessibleTextButton(
            text = label,
            contentDescription = label,
            onClick = { onNavigate(route) },
            tone = AccessibleButtonTone.Secondary,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Shows one button per settings page.
 */
@Composable
private fun SettingsListScreen(onOpen: (SettingsCategory) -> Unit, onBack: () -> Unit) {
    SettingsPage(SETTINGS_TITLE, onBack) {
        // Titles and settingsPages are matched by index, so the title list must not be longer than
        // settingsPages. For example, the second title opens QuickRemark, the only category on the
        // second page.
        UiCopyRules.settingsCategoryTitles().forEachIndexed { index, title ->
            AccessibleTextButton(
                text = title,
                contentDescription = title,
                onClick = { onOpen(settingsPages[index].first()) },
                tone = AccessibleButtonTone.Secondary,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Shows every section of the page that holds the category.
 */
@Composable
private fun SettingsCategoryScreen(
    category: SettingsCategory,
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    onBack: () -> Unit,
) {
    // PhotoSpeech and VideoSpeech both give index 0, so either route shows the same page, with
    // both sections and the first title.
    val index = settingsPages.indexOfFirst { category in it }
    SettingsPage(UiCopyRules.settingsCategoryTitles()[index], onBack) {
        settingsPages[index].forEach { SettingsCategorySection(it, state, viewModel) }
    }
}

/**
 * A page with a heading, a back button and its rows in a scrolling column.
 */
@Composable
internal fun SettingsPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The window's accessibility title matches the visible header.
    WindowAccessibilityTitle(title)
    Column(Modifier.fillMaxSize()) {
        HeaderRow(title = title) {
            TextButton(onClick = onBack) { Text("返回") }
        }
        // Only the rows scroll; the header stays fixed above them.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
    }
}

/**
 * Draws the cards of one category from the current state.
 */
@Composable
private fun SettingsCategorySection(category: SettingsCategory, state: EchoTimeUiState, viewModel: EchoTimeViewModel) {
    when (category) {
        // Each callback is remembered with viewModel as its key, so it is created again only when
        // the view model changes, not on every recomposition.
        SettingsCategory.PhotoSpeech -> SpeechFieldsCard(
            title = "图片列表",
            settings = state.photoSpeechSettings,
            onEnabled = remember(viewModel) { PhotoSpeechFieldEnabledSetter(viewModel) },
            onMoveUp = remember(viewModel) { PhotoSpeechFieldMoveUp(viewModel) },
            onMoveDown = remember(viewModel) { PhotoSpeechFieldMoveDown(viewModel) },
        )
        SettingsCategory.VideoSpeech -> SpeechFieldsCard(
            title = "视频列表",
            settings = state.videoSpeechSettings,
            onEnabled = remember(viewModel) { VideoSpeechFieldEnabledSetter(viewModel) },
            onMoveUp = remember(viewModel) { VideoSpeechFieldMoveUp(viewModel) },
            onMoveDown = remember(viewModel) { MoveVideoSpeechFieldDownCallback(viewModel) },
        )
        SettingsCategory.AiFeatures -> {
            EchoPlainListCard {
                SettingSwitchRow(
                    "图片 AI 描述深度思考",
                    state.aiDescriptionThinkingEnabled,
                    remember(viewModel) { SetAiDescriptionThinkingEnabledCallback(viewModel) },
                )
            }
            // setModel is remembered outside the card and shared by both radio rows.
            val setModel = remember(viewModel) { SetAiVideoDescriptionModelOptionCallback(viewModel) }
            EchoPlainListCard {
                SectionTitle("视频 AI 描述")
                // Only these two model options are listed. The row marked selected is the one
                // equal to the option stored in state.
                listOf(AiPhotoRules.VIDEO_MODEL_FAST, AiPhotoRules.VIDEO_MODEL_QUALITY).forEach { option ->
                    SettingRadioRow(
                        AiPhotoRules.videoModelOptionLabel(option),
                        state.aiVideoDescriptionModelOption == option,
                    ) { setModel(option) }
                }
                // This line follows aiVideoDescriptionIncludeAudio from state, so it changes with
                // whatever the view model derives after a model is picked.
                Text(
                    if (state.aiVideoDescriptionIncludeAudio) "当前模式会同时识别视频中的声音" else "当前模式不识别视频中的声音",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        SettingsCategory.DetailAnnouncement -> {
            EchoPlainListCard {
                SectionTitle("图片详情")
                // Photo and video detail each get their own number and note switches, each with
                // its own setter.
                SettingSwitchRow("播报序号", state.detailPhotoAnnounceNumber, remember(viewModel) { SetDetailPhotoAnnounceNumberCallback(viewModel) })
                SettingSwitchRow("播报备注", state.detailPhotoAnnounceNote, remember(viewModel) { DetailPhotoAnnounceNoteSetter(viewModel) })
            }
            EchoPlainListCard {
                SectionTitle("视频详情")
                SettingSwitchRow("播报序号", state.detailVideoAnnounceNumber, remember(viewModel) { DetailVideoAnnounceNumberSetter(viewModel) })
                SettingSwitchRow("播报备注", state.detailVideoAnnounceNote, remember(viewModel) { DetailVideoAnnounceNoteSetter(viewModel) })
            }
        }
        SettingsCategory.DetailBottomMenu -> {
            // The photo and video menus share DetailMenuCard and differ only in their settings and
            // callbacks.
            DetailMenuCard(
                title = "图片详情",
                settings = state.photoDetailBottomMenuSettings,
                onVisible = remember(viewModel) { PhotoDetailMenuActionVisibilitySetter(viewModel) },
                onMoveUp = remember(viewModel) { PhotoDetailMenuActionMoveUp(viewModel) },
                onMoveDown = remember(viewModel) { PhotoDetailMenuActionMoveDown(viewModel) },
                onRestore = remember(viewModel) { PhotoDetailMenuRestoreDefaults(viewModel) },
            )
            DetailMenuCard(
                title = "视频详情",
                settings = state.videoDetailBottomMenuSettings,
                onVisible = remember(viewModel) { VideoDetailMenuActionVisibilitySetter(viewModel) },
                onMoveUp = remember(viewModel) { VideoDetailMenuActionMoveUp(viewModel) },
                onMoveDown = remember(viewModel) { VideoDetailMenuActionMoveDown(viewModel) },
                onRestore = remember(viewModel) { VideoDetailMenuRestoreDefaults(viewModel) },
            )
        }
        // This page shows the display-mode choice above the quick remark switch.
        SettingsCategory.QuickRemark -> {
            val setDisplayMode = remember(viewModel) { SetDisplayModeCallback(viewModel) }
            EchoPlainListCard {
                SectionTitle("显示模式")
                DisplayMode.options.forEach { mode ->
                    SettingRadioRow(mode.label, state.displayMode == mode) { setDisplayMode(mode) }
                }
            }
            // QuickRemarkCard writes the switch directly on viewModel and keeps its own notice
            // state.
            QuickRemarkCard(state.quickRemarkSwitch, viewModel)
        }
        SettingsCategory.ShareCompression -> {
            EchoPlainListCard {
                SectionTitle("压缩等级")
                SharePackageRules.compressionOptions().forEach { option ->
                    SettingRadioRow(option.label, state.shareCompressionOption == option, option.description) {
                        // Unlike the cleanup choice below, this calls viewModel directly instead
                        // of going through a remembered callback.
                        viewModel.setShareCompressionOption(option)
                    }
                }
            }
            val setCleanup = remember(viewModel) { ArchiveCleanupOptionSetter(viewModel) }
            EchoPlainListCard {
                SectionTitle("自动清理压缩包")
                // Cleanup rows pass spoken, so a screen reader hears
                // cleanupOptionAccessibilityText in place of the visible label.
                SharePackageRules.cleanupOptions().forEach { option ->
                    SettingRadioRow(
                        option.label,
                        state.archiveCleanupOption == option,
                        spoken = SharePackageRules.cleanupOptionAccessibilityText(option),
                    ) { setCleanup(option) }
                }
            }
        }
        SettingsCategory.ForegroundNewMedia -> {
            // All four switches read from the same foregroundNewMediaSettings snapshot.
            val media = state.foregroundNewMediaSettings
            EchoPlainListCard {
                SettingSwitchRow("提醒新增图片", media.notifyNewPhotos, remember(viewModel) { NotifyNewPhotosSetter(viewModel) })
                SettingSwitchRow("提醒新增视频", media.notifyNewVideos, remember(viewModel) { NotifyNewVideosSetter(viewModel) })
                SettingSwitchRow("有新增图片时回到照片列表顶部", media.scrollNewPhotosToTop, remember(viewModel) { ScrollNewPhotosToTopSetter(viewModel) })
                SettingSwitchRow("有新增视频时回到视频列表顶部", media.scrollNewVideosToTop, remember(viewModel) { ScrollNewVideosToTopSetter(viewModel) })
            }
        }
    }
}

/**
 * Turning the switch on shows the notice of ComposableSingletonsEchoTimeAppKt5: the popup is not
 * active in this version.
 */
@Composable
private fun QuickRemarkCard(enabled: Boolean, viewModel: EchoTimeViewModel) {
    // showNotice is saveable, so an open notice survives a configuration change.
    var showNotice by rememberSaveable { mutableStateOf(false) }
    EchoPlainListCard {
        SettingSwitchRow(ComposableSingletonsEchoTimeAppKt5.quickNoteHintText, enabled) {
            // The value is saved first. The notice opens only when the switch is turned on, never
            // when it is turned off.
            viewModel.setQuickRemarkSwitch(it)
            if (it) showNotice = true
        }
    }
    if (showNotice) {
        AlertDialog(
            onDismissRequest = { showNotice = false },
            confirmButton = {
                TextButton(onClick = { showNotice = false }, content = ComposableSingletonsEchoTimeAppKt5.knownButton)
            },
            title = ComposableSingletonsEchoTimeAppKt5.quickNoteHintText,
            text = ComposableSingletonsEchoTimeAppKt5.quickNoteDescriptionText,
        )
    }
}

/**
 * The when has no else branch, so every MediaSpeechField needs its own label here for this to
 * compile.
 */
private fun MediaSpeechField.settingLabel(): String = when (this) {
    MediaSpeechField.Number -> "序号"
    MediaSpeechField.Date -> "拍摄时间"
    MediaSpeechField.Duration -> "时长"
    MediaSpeechField.Note -> "备注"
}

/**
 * The fields in their reading order, each with its switch and the buttons that move it.
 */
@Composable
private fun SpeechFieldsCard(
    title: String,
    settings: MediaSpeechSettings,
    onEnabled: (MediaSpeechField, Boolean) -> Unit,
    onMoveUp: (MediaSpeechField) -> Unit,
    onMoveDown: (MediaSpeechField) -> Unit,
) {
    EchoPlainListCard {
        SectionTitle(title)
        // Rows follow settings.order. With four fields, index 0 disables 上移 and index 3 disables
        // 下移.
        settings.order.forEachIndexed { index, field ->
            val label = field.settingLabel()
            SettingSwitchRow(label, settings.isEnabled(field)) { onEnabled(field, it) }
            // Moving changes the order in the view model; the new state redraws the rows in their
            // new positions.
            MoveButtons(label, index > 0, index < settings.order.lastIndex, { onMoveUp(field) }, { onMoveDown(field) })
        }
    }
}

/**
 * At most DetailBottomMenuRules.MAX_VISIBLE_ACTIONS actions show in the bar; the rest go to 更多操作.
 */
@Composable
private fun DetailMenuCard(
    title: String,
    settings: DetailBottomMenuSettings,
    onVisible: (DetailMenuAction, Boolean) -> Unit,
    onMoveUp: (DetailMenuAction) -> Unit,
    onMoveDown: (DetailMenuAction) -> Unit,
    onRestore: () -> Unit,
) {
    EchoPlainListCard {
        SectionTitle(title)
        // The limit is read from DetailBottomMenuRules, so this text follows any change to it.
        Text("底部最多显示${DetailBottomMenuRules.MAX_VISIBLE_ACTIONS}个操作，其余操作在更多操作中", style = MaterialTheme.typography.bodyMedium)
        // Each action gets a visibility switch and move buttons, with the first and last ends
        // disabled as in SpeechFieldsCard.
        settings.order.forEachIndexed { index, action ->
            SettingSwitchRow(action.label, settings.isVisible(action)) { onVisible(action, it) }
            MoveButtons(action.label, index > 0, index < settings.order.lastIndex, { onMoveUp(action) }, { onMoveDown(action) })
        }
        // The content description names the card, for example 恢复图片详情默认操作栏, so a screen reader can
        // tell the two restore buttons apart.
        AccessibleTextButton(
            text = "恢复默认",
            contentDescription = "恢复${title}默认操作栏",
            onClick = onRestore,
            tone = AccessibleButtonTone.Secondary,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Shows the move-up and move-down buttons for one item.
 */
@Composable
private fun MoveButtons(label: String, canMoveUp: Boolean, canMoveDown: Boolean, onMoveUp: () -> Unit, onMoveDown: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The visible texts stay short, while the descriptions add the item label, for example
        // 上移备注.
        AccessibleTextButton("上移", "上移$label", canMoveUp, onMoveUp, AccessibleButtonTone.Secondary)
        AccessibleTextButton("下移", "下移$label", canMoveDown, onMoveDown, AccessibleButtonTone.Secondary)
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun SettingSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Wraps a plain string label for the composable overload.
    SettingSwitchRow({ Text(label) }, checked, onChange)
}

/**
 * The whole row is one switch for screen readers: its label and its state.
 */
@Composable
private fun SettingSwitchRow(label: @Composable () -> Unit, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Each row is at least 48 dp tall. toggleable with Role.Switch makes the whole row the one
    // target that handles taps and reports the checked state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) { label() }
        // onCheckedChange is null, so the Switch only shows the state and does not handle taps
        // itself; the row's toggleable does.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A radio row whose label, optional description and optional spoken text form one selectable item.
 */
@Composable
private fun SettingRadioRow(
    label: String,
    selected: Boolean,
    description: String? = null,
    spoken: String? = null,
    onClick: () -> Unit,
) {
    // selectable with Role.RadioButton makes the row the radio item. When spoken is null, no
    // description is added and the row is read from its texts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .then(if (spoken != null) Modifier.semantics { contentDescription = spoken } else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so taps go to the row's selectable instead of the button.
        RadioButton(selected = selected, onClick = null)
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(label)
            // The second line appears only when a description is given, as it is for the
            // compression options.
            description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
