/*
 * Plays one video of a list on a detail page and moves between the list's videos without leaving
 * it. videosOfSource turns the route's source id into the ordered list, and currentVideoKey tracks
 * the video shown; the pager, the swipe handler and the toolbar change it. Playback lives in a few
 * remembered states (the VideoView reference, userPaused, isVideoPlaying, progress and duration).
 * The buttons, screen reader actions, gestures and a MediaSession update these states, and effects
 * keep them in step by polling progress, hiding idle controls and publishing playback state.
 * Outside fullscreen, a toolbar, the note and a configurable bottom menu surround the player.
 */
package com.soltevik.echotime.ui

import android.media.MediaMetadataRetriever
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.view.accessibility.AccessibilityManager
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.DetailMenuAction
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.DetailBottomMenuRules
import com.soltevik.echotime.domain.rules.DetailNavigationRules
import com.soltevik.echotime.domain.rules.MediaPropertyRules
import com.soltevik.echotime.domain.rules.NotePreviewRules
import com.soltevik.echotime.domain.rules.PageAccessibilityRules
import com.soltevik.echotime.domain.rules.VideoListRules
import com.soltevik.echotime.domain.rules.VideoNoteRules
import com.soltevik.echotime.domain.rules.VideoPlaybackControlRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.theme.EchoTimePalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Source id prefix of a collection's list; the rest is the collection id. */
internal const val VIDEO_SOURCE_COLLECTION_PREFIX = "collection:"

/** The videos of a source list, in the list's order: all videos or a collection's. */
internal fun videosOfSource(state: EchoTimeUiState, sourceId: String): List<VideoItem> {
    // This is null for a source that is not a collection's, such as the all-videos list. For a
    // collection source the rest of the id names the collection, for example 7 in "collection:7".
    val collectionId = DetailNavigationRules.videoCollectionIdFromSource(sourceId, VIDEO_SOURCE_COLLECTION_PREFIX)
    val videos = if (collectionId != null) {
        // A collection that is not in the map has no keys, so its list is empty.
        val keys = state.videoCollectionKeys[collectionId].orEmpty()
        // Filtering keeps allVideos' order, and the sort below then gives the list its final
        // order.
        state.allVideos.filter { it.videoKey in keys }
    } else {
        state.allVideos
    }
    // Both kinds of source use state.videoSortOrder, so previous and next on the detail page
    // follow that order.
    return VideoListRules.sortVideos(videos, state.videoSortOrder)
}

/**
 * One video of its source list, playing in a VideoView. A tap plays or pauses; a horizontal swipe
 * (while the controls are hidden) or 上一个/下一个 move through the list; the controls, the screen
 * reader's actions on the playback area and headset or media buttons (through a MediaSession)
 * play, pause, stop and seek ten seconds. In fullscreen a drag scrubs with a preview.
 */
@Composable
internal fun VideoDetailScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    navController: NavHostController,
    mode: String,
    sourceId: String,
    videoKey: String,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // The video shown can differ from the route's videoKey after paging. It is saved across
    // recreation and resets when the route's key changes.
    val currentVideoKey = rememberSaveable(videoKey) { mutableStateOf(videoKey) }
    // Opening with mode "note" starts in the note editor.
    var editingNote by rememberSaveable(videoKey) { mutableStateOf(mode == "note") }
    var noteSaving by remember { mutableStateOf(false) }
    var noteError by remember { mutableStateOf<String?>(null) }
    var showProperties by rememberSaveable { mutableStateOf(false) }
    var showMore by rememberSaveable { mutableStateOf(false) }
    // The list is recomputed only when one of the inputs videosOfSource reads changes.
    val videos = remember(state.allVideos, state.videoCollectionKeys, state.videoSortOrder, sourceId) { videosOfSource(state, sourceId) }
    val keys = videos.map { it.videoKey }
    // A video that is no longer in the list gives -1, which getOrNull turns into null.
    val index = keys.indexOf(currentVideoKey.value)
    val video = videos.getOrNull(index)
    // Leaving the detail refreshes the lists.
    DisposableEffect(viewModel) { VideoDetailRefreshOnDispose(viewModel) }
    // Nothing below runs for a missing video, so no player, session or listener is set up for it.
    if (video == null) {
        // The video left its list (deleted or removed elsewhere): back to the list once loaded.
        LaunchedEffect(state.videoLoading) { if (!state.videoLoading) navController.popBackStack() }
        return
    }
    // The number is one-based and is used for the page title and the 视频 heading.
    val number = index + 1
    WindowAccessibilityTitle(PageAccessibilityRules.videoDetailPaneTitle(number))

    // The VideoView factory sets this, and onRelease clears it only if it still points to the
    // released view. Calls on it are skipped while it is null.
    val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
    // This is saveable, so a video the user paused stays paused when the view is rebuilt; the
    // factory starts playback only while it is false.
    val userPaused = rememberSaveable { mutableStateOf(false) }
    val isVideoPlaying = remember { mutableStateOf(false) }
    // Both values are in milliseconds, and the duration stays 0 until it is known.
    val progressMillis = remember { mutableLongStateOf(0L) }
    val playerDurationMillis = remember { mutableLongStateOf(0L) }
    var controlsVisible by rememberSaveable { mutableStateOf(false) }
    // This holds the time of the last interaction in epoch milliseconds, and the auto-hide effect
    // compares it with the clock.
    var lastInteraction by remember { mutableLongStateOf(0L) }
    val fullscreen = rememberSaveable { mutableStateOf(false) }
    val dragOffset = remember { mutableStateOf(0f) }
    val fullscreenDragPreview = remember { mutableStateOf<VideoPlaybackControlRules.FullscreenDragPreview?>(null) }
    val fullscreenSeekFeedbackText = remember { mutableStateOf<String?>(null) }
    // The id is bumped for each new feedback text, so the clearing effect restarts even when the
    // text is the same.
    val fullscreenSeekFeedbackId = remember { mutableIntStateOf(0) }
    val accessibilityManager = remember { context.getSystemService(AccessibilityManager::class.java)!! }
    // This starts from the current setting and the listener below keeps it current. It is passed
    // to the fullscreen drag handler.
    val touchExplorationEnabled = remember { mutableStateOf(accessibilityManager.isTouchExplorationEnabled) }
    DisposableEffect(accessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { touchExplorationEnabled.value = it }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        // The returned object is the effect's dispose step for this listener.
        VideoTouchExplorationRelease(accessibilityManager, listener)
    }

    // isVideoPlaying turns true only when a VideoView exists. userPaused is cleared either way, so
    // the next view to be created starts on its own.
    val play = {
        videoViewRef.value?.start()
        userPaused.value = false
        isVideoPlaying.value = videoViewRef.value != null
    }
    val pause = {
        videoViewRef.value?.pause()
        userPaused.value = true
        isVideoPlaying.value = false
    }
    // Pauses, seeks to the position from stopState and reports playing as that state says. Setting
    // userPaused keeps a rebuilt view from starting.
    val stop = {
        val stopped = VideoPlaybackControlRules.stopState()
        videoViewRef.value?.pause()
        videoViewRef.value?.seekTo(stopped.positionMillis.toInt())
        progressMillis.longValue = stopped.positionMillis
        userPaused.value = true
        isVideoPlaying.value = stopped.playing
    }
    // These delegate to helpers that share the same states. seek takes a position in milliseconds.
    val toggle = { toggleVideoPlayback(videoViewRef, userPaused, isVideoPlaying) }
    val seek = { position: Long -> seekVideoTo(videoViewRef, playerDurationMillis, progressMillis, position) }
    val rewind = { rewindVideoTenSeconds(videoViewRef, progressMillis) }
    val forward = { forwardVideoTenSeconds(videoViewRef, playerDurationMillis, progressMillis) }
    // Posts the spoken progress through viewModel.postMessage, built from the current progress and
    // duration.
    val announceProgress = {
        viewModel.postMessage(VideoPlaybackControlRules.progressAnnouncement(progressMillis.longValue, playerDurationMillis.longValue))
    }
    // Every show or hide counts as an interaction, so it restarts the idle timer, and each one is
    // announced to the screen reader.
    val setControlsVisible = { visible: Boolean ->
        controlsVisible = visible
        lastInteraction = System.currentTimeMillis()
        view.announceForAccessibility(if (visible) VideoPlaybackControlRules.EXPANDED_ANNOUNCEMENT else VideoPlaybackControlRules.HIDDEN_ANNOUNCEMENT)
    }
    // Dispatches by label, so labels produced by VideoPlaybackControlRules must match these cases.
    // An unknown label only counts as an interaction.
    val runControl = { label: String ->
        lastInteraction = System.currentTimeMillis()
        when (label) {
            "播放" -> play()
            "暂停" -> pause()
            VideoPlaybackControlRules.STOP_BUTTON_TEXT -> stop()
            VideoPlaybackControlRules.REWIND_10_SECONDS_TEXT -> rewind()
            VideoPlaybackControlRules.FORWARD_10_SECONDS_TEXT -> forward()
            VideoPlaybackControlRules.PROGRESS_ACTION_TEXT -> announceProgress()
            VideoPlaybackControlRules.EXPAND_CONTROLS_ACTION_TEXT -> setControlsVisible(true)
        }
    }

    // Headset and media buttons reach the video through a session that lives as long as the detail.
    val playCommand = rememberUpdatedState(play)
    // The session callback is created once, so it reads these holders, which always hold the
    // lambdas from the latest composition.
    val pauseCommand = rememberUpdatedState(pause)
    val stopCommand = rememberUpdatedState(stop)
    val seekCommand = rememberUpdatedState(seek)
    val toggleCommand = rememberUpdatedState(toggle)
    // One session is created per detail page, tagged with the rules' tag.
    val mediaSession = remember { MediaSession(context, VideoPlaybackControlRules.MEDIA_SESSION_TAG) }
    DisposableEffect(mediaSession) {
        // The callback is set once for the session, and the returned VideoMediaSessionRelease is
        // the dispose step when the page leaves composition.
        mediaSession.setCallback(VideoDetailMediaSessionCallback(playCommand, pauseCommand, stopCommand, seekCommand, toggleCommand))
        mediaSession.isActive = VideoPlaybackControlRules.shouldActivateMediaSession(videoDetailVisible = true)
        VideoMediaSessionRelease(mediaSession)
    }
    // The state is republished whenever playing flips or progress moves, which while playing
    // happens about every half second because of the polling effect. The position is in
    // milliseconds and the speed is normal.
    LaunchedEffect(isVideoPlaying.value, progressMillis.longValue) {
        mediaSession.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                        PlaybackState.ACTION_STOP or PlaybackState.ACTION_SEEK_TO,
                )
                .setState(if (isVideoPlaying.value) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, progressMillis.longValue, 1f)
                .build(),
        )
    }

    // A new video starts from the beginning, with its duration from the media store or the file.
    var previousKey by remember { mutableStateOf(video.videoKey) }
    // Keyed on the video, so it runs on entry and again after each change of video.
    LaunchedEffect(video.videoKey) {
        // Progress resets first, so the new video never shows the previous one's position.
        progressMillis.longValue = 0L
        // The store's duration wins. Otherwise the file is read on the IO dispatcher, and a
        // failure, a missing value or a non-number gives 0.
        playerDurationMillis.longValue = video.durationMillis ?: withContext(Dispatchers.IO) {
            runCatching {
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(context, Uri.parse(video.contentUri))
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                    } finally {
                        // The retriever is released whether the read succeeds or fails.
                        release()
                    }
                }
            }.getOrNull()
        } ?: 0L
        // previousKey starts as the first video's key, so the opening video is not announced.
        // Later videos are announced only when the rules build non-empty text from the index, the
        // note and the two announce settings.
        if (previousKey != video.videoKey) {
            previousKey = video.videoKey
            val announcement = DetailNavigationRules.videoAnnouncement(
                index = index,
                noteText = video.noteText,
                announceNumber = state.detailVideoAnnounceNumber,
                announceNote = state.detailVideoAnnounceNote,
            )
            if (announcement.isNotEmpty()) view.announceForAccessibility(announcement)
        }
    }
    // The progress follows the player while it plays.
    LaunchedEffect(isVideoPlaying.value) {
        // The loop ends when playing turns false, and the effect starts it again when playing
        // turns true.
        while (isVideoPlaying.value) {
            videoViewRef.value?.let { progressMillis.longValue = it.currentPosition.toLong() }
            // Polls every 500 ms, so 10 seconds of playback update the progress about 20 times.
            delay(500)
        }
    }
    // Controls left alone hide themselves.
    LaunchedEffect(controlsVisible, lastInteraction) {
        // Keyed on both values, so each interaction cancels the pending wait and starts a new one.
        if (controlsVisible) {
            delay(VideoPlaybackControlRules.IDLE_HIDE_DELAY_MILLIS)
            // After the delay, the rules check the time elapsed since the last interaction before
            // hiding. Hiding is announced like any other change.
            if (VideoPlaybackControlRules.shouldAutoHideControls(System.currentTimeMillis() - lastInteraction)) setControlsVisible(false)
        }
    }
    // Keyed on the id, so newer feedback restarts the 1.5 second countdown. For example, feedback
    // at 0 s and again at 1 s clears at 2.5 s.
    LaunchedEffect(fullscreenSeekFeedbackId.intValue) {
        if (fullscreenSeekFeedbackText.value != null) {
            delay(1_500)
            fullscreenSeekFeedbackText.value = null
        }
    }
    // Back is intercepted only while the controls show or fullscreen is on; otherwise navigation
    // handles it. When the rule picks HideControls the controls close; otherwise fullscreen ends.
    BackHandler(enabled = controlsVisible || fullscreen.value) {
        if (VideoPlaybackControlRules.backAction(controlsVisible) == VideoPlaybackControlRules.BackAction.HideControls) {
            setControlsVisible(false)
        } else {
            fullscreen.value = false
        }
    }

    // The page count follows the list. User dragging of the pager is disabled below, so only code
    // moves it.
    val pagerState = rememberPagerState(initialPage = index) { videos.size }
    // When currentVideoKey changes elsewhere, for example in the swipe handler, the pager jumps to
    // the matching page without animation.
    LaunchedEffect(index) { if (pagerState.currentPage != index) pagerState.scrollToPage(index) }
    // After the toolbar scrolls the pager, the page's key becomes the shown video. Index then
    // equals the current page, so the effect above does nothing.
    LaunchedEffect(pagerState.currentPage) { keys.getOrNull(pagerState.currentPage)?.let { currentVideoKey.value = it } }
    val density = LocalDensity.current
    // These thresholds are in pixels, so they keep the same physical size on any screen. At
    // density 2, 80 dp is 160 px and 600 dp is 1200 px.
    val swipeDistancePx = with(density) { 80.dp.toPx() }
    val dragDistancePx = with(density) { 600.dp.toPx() }
    // Gesture handlers run in long-lived pointer coroutines, so they read progress and duration
    // through these holders instead of stale captured values.
    val currentProgress = rememberUpdatedState(progressMillis.longValue)
    val currentDuration = rememberUpdatedState(playerDurationMillis.longValue)

    val player: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Keyed on the video, so a new video gets a new VideoView instead of reusing the
            // previous one.
            key(video.videoKey) {
                AndroidView(
                    factory = { viewContext ->
                        VideoView(viewContext).apply {
                            // The player's duration replaces the known one only when it is larger.
                            // For example, a known 12000 and a reported 12040 give 12040.
                            setOnPreparedListener { player -> playerDurationMillis.longValue = player.duration.toLong().coerceAtLeast(playerDurationMillis.longValue) }
                            // Reaching the end stops the polling loop and publishes a paused state
                            // to the session.
                            setOnCompletionListener { isVideoPlaying.value = false }
                            setVideoURI(Uri.parse(video.contentUri))
                            // A rebuilt view for the same video, such as when switching fullscreen
                            // moves the player, resumes at the saved progress. For a new video,
                            // the key effect has not yet updated previousKey when the factory
                            // runs, so no seek happens.
                            if (previousKey == video.videoKey && progressMillis.longValue > 0L) seekTo(progressMillis.longValue.toInt())
                            videoViewRef.value = this
                            // Autostart depends only on userPaused, so paging after a pause shows
                            // the next video paused.
                            if (!userPaused.value) {
                                start()
                                isVideoPlaying.value = true
                            }
                        }
                    },
                    onRelease = {
                        it.stopPlayback()
                        if (videoViewRef.value === it) videoViewRef.value = null
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // In fullscreen a drag scrubs. Otherwise horizontal swipes change the video only when
            // the rules allow it for the current controls state, and if they don't, no extra
            // gesture is attached.
            val gestures = if (fullscreen.value) {
                Modifier.pointerInput(fullscreen.value) {
                    VideoFullscreenDragHandler(
                        currentProgress, fullscreenDragPreview, fullscreenSeekFeedbackText, currentDuration, fullscreen,
                        touchExplorationEnabled, swipeDistancePx, videoViewRef, playerDurationMillis, progressMillis,
                        fullscreenSeekFeedbackId, dragDistancePx,
                    )(this)
                }
            } else if (VideoPlaybackControlRules.shouldHandleDetailHorizontalSwipe(controlsVisible)) {
                // The swipe handler restarts when the list or the video changes, so it always
                // works with the current neighbours.
                Modifier.pointerInput(keys, video.videoKey, VideoDetailSwipeHandler(dragOffset, keys, video, viewModel, currentVideoKey))
            } else {
                Modifier
            }
            // A transparent layer over the VideoView takes the gestures and speaks for the video.
            Box(
                Modifier
                    .fillMaxSize()
                    .semantics {
                        // The description holds the position in the list and whether the controls
                        // show, and the state says whether the video plays.
                        contentDescription = VideoPlaybackControlRules.playbackAreaDescription(index, controlsVisible)
                        stateDescription = VideoPlaybackControlRules.mediaSessionStateDescription(isVideoPlaying.value)
                        onClick { setControlsVisible(!controlsVisible); true }
                        // Media actions are offered here only while the controls are collapsed;
                        // when expanded, the buttons below carry them.
                        if (!controlsVisible) {
                            customActions = VideoPlaybackControlRules.collapsedPlaybackAreaActionLabels(isVideoPlaying.value).map { label ->
                                CustomAccessibilityAction(label) { runControl(label); true }
                            }
                        }
                    }
                    .pointerInput(Unit) { VideoTapGestureHandler(videoViewRef, userPaused, isVideoPlaying)(this) }
                    .then(gestures),
            )
            (fullscreenDragPreview.value?.let { fullscreenDragOverlayText(it, playerDurationMillis.longValue) } ?: fullscreenSeekFeedbackText.value)?.let { overlay ->
                Text(
                    overlay,
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center).background(EchoTimePalette.bubble).padding(12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
    }
    val controls: @Composable () -> Unit = {
        if (controlsVisible) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(VideoPlaybackControlRules.progressSliderDescription(progressMillis.longValue, playerDurationMillis.longValue))
                // The button rows come from the rules and change with the playing state. Every
                // label runs through runControl.
                VideoPlaybackControlRules.expandedControlButtonRows(isVideoPlaying.value).forEach { row ->
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { label -> AccessibleTextButton(text = label, contentDescription = label, onClick = { runControl(label) }) }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val fullscreenText = if (fullscreen.value) "退出全屏" else "全屏"
                    AccessibleTextButton(
                        text = fullscreenText,
                        contentDescription = fullscreenText,
                        tone = AccessibleButtonTone.Secondary,
                        onClick = { fullscreen.value = !fullscreen.value; lastInteraction = System.currentTimeMillis() },
                    )
                    AccessibleTextButton(text = "隐藏播控栏", contentDescription = "隐藏播控栏", tone = AccessibleButtonTone.Secondary, onClick = { setControlsVisible(false) })
                }
            }
        } else {
            AccessibleTextButton(
                text = VideoPlaybackControlRules.EXPAND_CONTROLS_ACTION_TEXT,
                contentDescription = VideoPlaybackControlRules.EXPAND_CONTROLS_ACTION_TEXT,
                tone = AccessibleButtonTone.Secondary,
                onClick = { setControlsVisible(true) },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
    }

    // Fullscreen shows the player above the controls on the whole page, with no toolbar or menu.
    // Leaving fullscreen rebuilds the player inside the pager.
    if (fullscreen.value) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) { player() }
            controls()
        }
    } else {
        // Collection sources also make removal from the collection available to the bottom menu.
        val inCollection = DetailNavigationRules.shouldShowVideoRemoveAction(sourceId, VIDEO_SOURCE_COLLECTION_PREFIX)
        val available = DetailBottomMenuRules.availableVideoActions(inCollection)
        val settings = state.videoDetailBottomMenuSettings
        val requestShareHandler = LocalRequestShare.current
        val requestVideoDelete = LocalRequestVideoDelete.current
        var removeFromCollectionConfirm by remember { mutableStateOf(false) }
        // Each action acts on the video shown now.
        val onMenuAction: (DetailMenuAction) -> Unit = { action ->
            when (action) {
                DetailMenuAction.Properties -> showProperties = true
                DetailMenuAction.Share -> requestShareHandler(ShareRequest(videos = listOf(video)))
                DetailMenuAction.Remove -> removeFromCollectionConfirm = true
                // The detail goes back to the list once the video has left it.
                DetailMenuAction.DeleteSource -> requestVideoDelete(videoDeleteCandidate(listOf(video)))
                DetailMenuAction.PhotoDescribe -> viewModel.startVideoAi(video)
                // Opens the picker in Add mode with this video's key only.
                DetailMenuAction.AddTo -> openVideoCollectionPicker(viewModel, navController, VideoCollectionSelectionMode.Add, listOf(video.videoKey))
                // 识别文字 is not offered for videos.
                DetailMenuAction.PhotoOcr -> Unit
            }
        }
        val collectionId = DetailNavigationRules.videoCollectionIdFromSource(sourceId, VIDEO_SOURCE_COLLECTION_PREFIX)
        // The remove dialog needs a collection id. It closes before asking the view model to
        // remove the video.
        if (removeFromCollectionConfirm && collectionId != null) {
            RemoveFromGroupDialog("影集", "这个视频", onDismiss = { removeFromCollectionConfirm = false }) {
                removeFromCollectionConfirm = false
                viewModel.removeVideosFromCollection(collectionId, listOf(video))
            }
        }
        val toolbar = listOf(
            DetailToolbarAction("返回", "返回", AccessibleButtonTone.Secondary) { navController.popBackStack() },
            DetailToolbarAction("上一个", "上一个视频", AccessibleButtonTone.Secondary) {
                // Inside the list the pager scrolls. At the first or last video the helpers that
                // take the keys handle the move instead.
                scope.launch { if (index > 0) scrollToPreviousVideoPage(pagerState, index) else showPreviousVideo(keys, video, viewModel, currentVideoKey) }
            },
            DetailToolbarAction("下一个", "下一个视频", AccessibleButtonTone.Secondary) {
                scope.launch { if (index < keys.lastIndex) scrollToNextVideoPage(pagerState, index) else showNextVideo(keys, video, viewModel, currentVideoKey) }
            },
            DetailToolbarAction("备注", "备注") { editingNote = true },
        )
        Column(Modifier.fillMaxSize()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                toolbar.forEach { action ->
                    AccessibleTextButton(text = action.label, contentDescription = action.contentDescription, tone = action.tone, onClick = action.onClick)
                }
            }
            Text(
                text = "视频$number",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 16.dp).semantics { heading() }.semantics(properties = TitleSemantics("视频$number")),
            )
            // Only the current page composes the player, so the pager holds at most one VideoView.
            HorizontalPager(state = pagerState, userScrollEnabled = false, modifier = Modifier.fillMaxWidth().height(200.dp)) { page ->
                if (page == index) player()
            }
            // The controls and the video's details scroll within the remaining height.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                controls()
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(VideoListRules.displayTime(video), color = EchoTimePalette.textSecondary)
                    Text("时长：${VideoListRules.durationText(video.durationMillis)}", color = EchoTimePalette.textSecondary)
                    Text(
                        text = NotePreviewRules.displayText(video.noteText),
                        modifier = Modifier.semantics { contentDescription = "备注：${NotePreviewRules.accessibilityText(video.noteText)}" },
                    )
                }
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The settings decide which available actions sit on the bar; the rest go under
                // 更多, which shows only when some remain.
                DetailBottomMenuRules.visibleActions(settings, available).forEach { action ->
                    AccessibleTextButton(text = action.label, contentDescription = action.label, onClick = { onMenuAction(action) })
                }
                if (DetailBottomMenuRules.moreActions(settings, available).isNotEmpty()) {
                    AccessibleTextButton(text = "更多", contentDescription = "更多", tone = AccessibleButtonTone.Secondary, onClick = { showMore = true })
                }
            }
        }
        if (showMore) {
            AlertDialog(
                onDismissRequest = { showMore = false },
                title = { Text("更多") },
                text = {
                    Column {
                        // Picking an action closes the dialog before the action runs.
                        DetailBottomMenuRules.moreActions(settings, available).forEach { action ->
                            TextButton(onClick = {
                                showMore = false
                                onMenuAction(action)
                            }) { Text(action.label) }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { showMore = false }) { Text("取消") } },
            )
        }
    }
    // This dialog is drawn outside the fullscreen branch, so its saved flag is honoured in either
    // layout.
    if (showProperties) {
        AlertDialog(
            onDismissRequest = { showProperties = false },
            title = { Text("属性", Modifier.semantics { heading() }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    MediaPropertyRules.videoProperties(video).forEach { line -> Text("${line.label}：${line.value}") }
                }
            },
            confirmButton = { TextButton(onClick = { showProperties = false }) { Text("关闭") } },
        )
    }
    if (editingNote) {
        NoteQuickEditDialog(
            title = "备注",
            initialText = video.noteText,
            onDismiss = {
                editingNote = false
                noteError = null
            },
            onSave = { text ->
                if (text.isBlank()) {
                    noteError = VideoNoteRules.EMPTY_NOTE_MESSAGE
                } else if (!noteSaving) {
                    noteSaving = true
                    scope.launch {
                        try {
                            // The note is saved first, then the video state is refreshed so the
                            // new note appears, and only then does the editor close.
                            viewModel.saveVideoNoteDraft(append = false, video = video, text = text)
                            viewModel.refreshVideoState()
                            viewModel.postMessage("备注已保存")
                            editingNote = false
                            noteError = null
                        } catch (e: Exception) {
                            // Cancellation, as when the page leaves, is passed on instead of being
                            // shown as an error.
                            if (e is kotlinx.coroutines.CancellationException) throw e
                            // A failure keeps the editor open and shows the exception's message,
                            // or a default when it has none.
                            noteError = e.message ?: "备注保存失败。"
                        } finally {
                            // The busy flag clears whatever the outcome.
                            noteSaving = false
                        }
                    }
                }
            },
            append = false,
            busy = noteSaving,
            error = noteError,
        )
    }
}
