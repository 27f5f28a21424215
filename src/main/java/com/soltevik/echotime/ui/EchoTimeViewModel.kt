/*
 * Keeps the whole screen state in one MutableStateFlow and builds the local database, settings and
 * server repositories behind it. start() launches the settings and media refresh, the session
 * restore, the update check, the billing watch and the note collector as separate coroutines. The
 * refresh methods reload photos or videos first, then fold album or collection counts into the
 * state. SMS login checks input, sets a busy flag, calls the account repository and attaches the
 * session to the shared batch runtime. On clearing, the start update result is parked in a
 * companion field so a later view model in the same process can reuse it.
 */
package com.soltevik.echotime.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.BuildConfig
import com.soltevik.echotime.data.account.AccountApiClient
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountProfile
import com.soltevik.echotime.data.account.AccountRepository
import com.soltevik.echotime.data.ai.AiApiClient
import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.ai.AiSettingsOptions
import com.soltevik.echotime.data.billing.BillingApiClient
import com.soltevik.echotime.data.billing.BillingRepository
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.database.PhotoNoteText
import com.soltevik.echotime.data.places.PlaceRepository
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.soltevik.echotime.data.repository.AlbumRepository
import com.soltevik.echotime.data.repository.PhotoNoteRepository
import com.soltevik.echotime.data.repository.VideoCollectionRepository
import com.soltevik.echotime.data.repository.VideoNoteRepository
import com.soltevik.echotime.data.servicebilling.ServiceBillingApiClient
import com.soltevik.echotime.data.servicebilling.ServiceBillingRepository
import com.soltevik.echotime.data.settings.SettingsRepository
import com.soltevik.echotime.data.update.AppUpdateCheckResult
import com.soltevik.echotime.data.update.AppUpdateRepository
import com.soltevik.echotime.domain.rules.ForegroundNewMediaRules
import com.soltevik.echotime.domain.rules.AccountServerRules
import com.soltevik.echotime.domain.rules.AppUpdateRules
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.soltevik.echotime.domain.rules.AiOperationDialogPhase
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.AiRunningStage

private const val AI_STAGE_RETRY_ATTEMPTS = 2

/**
 * Copies the seven profile fields into the state, accountUserId included; accountDeviceId and
 * every other field keep their values.
 */
internal fun EchoTimeUiState.withAccountProfile(profile: AccountProfile): EchoTimeUiState {
    return copy(
        accountUserId = profile.userId,
        accountStatus = profile.status,
        accountNickname = profile.nickname,
        accountPhoneMasked = profile.phoneMasked,
        accountLastLoginIp = profile.lastLoginIp,
        accountLastUsedIp = profile.lastUsedIp,
        accountLastUsedAt = profile.lastUsedAt
    )
}

/**
 * Takes the key from the image of a Photo or from the prepared payload of a Video, so callers need
 * not check which variant is pending.
 */
internal val PendingPreparedAi.localMediaKey: String
    get() = when(this) {
        is PendingPreparedAi.Photo -> image.localMediaKey
        is PendingPreparedAi.Video -> prepared.localMediaKey
    }

/**
 * True only if some entry with exactly this capability name is enabled. An unknown name or an
 * empty list gives false, and with duplicate names one enabled entry is enough.
 */
internal fun AiSettingsOptions.isCapabilityEnabled(capability: String): Boolean {
    return capabilities.any { it.capability == capability && it.enabled }
}

/**
 * The running stage is derived from which ids are present and from the two upload flags. The
 * upload text with the media label is used only while the phase is Running and the stage is
 * Uploading. Every other case goes to operationDialogMessage, which also gets the failure message.
 */
internal fun AiPhotoOperation.currentStatusMessage(): String {
    val runningStage = AiPhotoRules.runningStage(
        hasClientRequestId = operationClientRequestId != null,
        hasOperationId = operationId != null,
        hasTaskId = taskId != null,
        uploadStarted = uploadStarted,
        uploadFinished = uploadFinished
    )
    return if (phase == AiOperationDialogPhase.Running && runningStage == AiRunningStage.Uploading) {
        AiPhotoRules.uploadDialogMessage(uploadMediaLabel)
    } else {
        AiPhotoRules.operationDialogMessage(capability, phase, failureMessage, runningStage)
    }
}

/**
 * Returns the exception without throwing it, with status 400 and its own code string.
 */
internal fun localAiReservationDeadline(): AccountApiException {
    return AccountApiException("已停止本机操作，识别结果和扣费情况待确认。", 400, "ai_local_reservation_deadline")
}

/**
 * The app's main view model. Every API client is built with AccountServerRules.SERVER_BASE_URL,
 * the one host their own URL check accepts. Nothing here reads media, restores the account or
 * goes online before start(), which EchoTimeApp calls only once the privacy consent is given.
 */
class EchoTimeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal so the extension functions in this package can read and update it; the UI only sees
     * the read-only state below.
     */
    internal val _state = MutableStateFlow(EchoTimeUiState())
    val state: StateFlow<EchoTimeUiState> = _state.asStateFlow()

    /**
     * All DAO-backed repositories below share this database object.
     */
    internal val database = EchoTimeDatabase.get(application)
    internal val settingsRepository = SettingsRepository(database.appSettingDao())
    internal val albumRepository = AlbumRepository(database.albumDao(), database.albumPhotoDao())
    internal val videoCollectionRepository =
        VideoCollectionRepository(database.videoCollectionDao(), database.videoCollectionVideoDao())
    internal val photoNoteRepository = PhotoNoteRepository(database.photoNoteDao())
    internal val videoNoteRepository = VideoNoteRepository(database.videoNoteDao())
    internal val accountRepository =
        AccountRepository(application, AccountApiClient(AccountServerRules.SERVER_BASE_URL))
    /**
     * Each server repository below gets its own AccountApiClient instance instead of sharing the
     * one inside accountRepository.
     */
    internal val aiRepository = AiRepository(
        application,
        AiApiClient(AccountServerRules.SERVER_BASE_URL),
        AccountApiClient(AccountServerRules.SERVER_BASE_URL)
    )
    internal val billingRepository = BillingRepository(
        application,
        BillingApiClient(AccountServerRules.SERVER_BASE_URL),
        AccountApiClient(AccountServerRules.SERVER_BASE_URL)
    )
    internal val serviceBillingRepository = ServiceBillingRepository(
        application,
        ServiceBillingApiClient(AccountServerRules.SERVER_BASE_URL),
        AccountApiClient(AccountServerRules.SERVER_BASE_URL)
    )
    internal val appUpdateRepository = AppUpdateRepository(application)
    internal var updateDownloadJob: Job? = null
    internal val placeRepository = PlaceRepository(application, database.placeDao())
    /**
     * Compose state kept outside _state, so a change here recomposes readers without copying the
     * whole UI state.
     */
    internal var placeList by androidx.compose.runtime.mutableStateOf(emptyList<com.soltevik.echotime.data.places.PlaceEntry>())
    internal var placeJob: Job? = null
    internal var placeWatchJob: Job? = null
    internal var placeWatching = false
    /**
     * Guards start() so its coroutines are launched at most once per view model.
     */
    private var started = false
    /**
     * Kept so a new countdown cancels the running one instead of two loops writing the seconds.
     */
    private var smsCooldownJob: Job? = null
    internal var phoneSmsCooldownJob: Job? = null
    internal var deleteSmsCooldownJob: Job? = null
    /**
     * Set true by applyPhotoSpeechSettings and never reset in this class.
     */
    internal var hasEditedPhotoSpeechSettings = false
    internal var hasEditedVideoSpeechSettings = false
    internal var billingAccountGeneration = 0L
    internal var billingRefreshJob: Job? = null
    internal var billingRefreshAgain = false
    internal var automaticPaymentJob: Job? = null
    internal var billingPaymentRequestId = 0L
    internal var aiOperationJob: Job? = null
    internal var pendingPreparedAi: PendingPreparedAi? = null
    internal val aiHistoryPaging = MutableStateFlow(mapOf<String, AiHistoryPaging>())
    /**
     * Obtained through PhotoBatchRuntime.get rather than created here. refreshState pushes the
     * photo list into it, and every login or restored session attaches the account to it.
     */
    val batchRuntime: PhotoBatchRuntime = PhotoBatchRuntime.get(application)
    /**
     * Read through on each access, so these always return whichever controller the runtime holds
     * at that moment.
     */
    val blackPhotos: BlackPhotoController get() = batchRuntime.blackPhotos
    val photoReview: PhotoBatchController get() = batchRuntime.photoReview

    /**
     * Start-up work, run once: the settings, the local session, the automatic update check (which
     * also evaluates the beta policy) and the first refresh.
     */
    fun start() {
        if (started) return
        started = true
        // Runs strictly in order within this one coroutine: settings, then photos, then videos,
        // then places, each waiting for the step before it.
        viewModelScope.launch {
            loadSettings()
            refreshState()
            refreshVideoState()
            startPlaces()
        }
        // Runs in its own coroutine so a slow account call does not hold back the media refresh.
        viewModelScope.launch { loadAccountSession() }
        // The start check runs once a process; a later view model takes over what it found.
        val checked = processUpdateCheck
        // checked is non-null only if an earlier view model of this process was cleared after its
        // update state was initialized.
        if (AppUpdateRules.shouldRunStartupAutomaticCheck(alreadyCheckedThisProcess = checked != null)) {
            viewModelScope.launch { checkForUpdateAtStart() }
        } else if (checked != null) {
            _state.update {
                it.copy(
                    betaAccessInitialized = true,
                    betaAccessBlock = checked.betaAccessBlock,
                    availableUpdate = checked.availableUpdate,
                    availableUpdateHistory = checked.availableUpdateHistory,
                )
            }
        }
        viewModelScope.launch { watchBillingAccount() }
        // Notes saved by the batch controllers are folded into the photos (PhotoNoteCollector).
        viewModelScope.launch {
            // Each change of the batch runtime reloads every saved note, not just the changed
            // ones, pairs its photo key with its text, and hands the whole list to the collector.
            batchRuntime.changes
                .map { photoNoteRepository.all().map { PhotoNoteText(it.photoKey, it.noteText) } }
                .collect(PhotoNoteCollector(this@EchoTimeViewModel))
        }
    }

    fun refresh() {
        viewModelScope.launch { refreshState() }
    }

    fun refreshVideos() {
        viewModelScope.launch { refreshVideoState() }
    }

    suspend fun refreshState() {
        // Order matters. loadPhotos fills allPhotos first, and the runtime and album counts are
        // then built from that fresh list. loading goes false only in the final update.
        loadPhotos()
        batchRuntime.photos = _state.value.allPhotos
        val photoKeys = _state.value.allPhotos.map { it.photoKey }.toSet()
        val albums = albumRepository.albumsWithCounts(photoKeys)
        val relations = albumRepository.relationMap()
        _state.update { it.copy(loading = false, customAlbums = albums, albumPhotoKeys = relations, systemFolders = systemFoldersOf(it.allPhotos)) }
    }

    suspend fun refreshVideoState() {
        // Same order as refreshState: videos load first, then collection counts are computed
        // against the current video keys.
        loadVideos()
        val videoKeys = _state.value.allVideos.map { it.videoKey }.toSet()
        val collections = videoCollectionRepository.collectionsWithCounts(videoKeys)
        val relations = videoCollectionRepository.relationMap()
        _state.update {
            it.copy(videoLoading = false, videoCollections = collections, videoCollectionKeys = relations)
        }
    }

    /**
     * Called when the app comes back to the foreground or the media store changes. Photos and
     * videos that came meanwhile are told of, and the lists scroll to them, as the settings say.
     */
    suspend fun refreshAfterForeground() {
        // The snapshot and start time are taken before the refresh, because the rules compare the
        // old lists with the new ones.
        val before = _state.value
        val startedAt = System.currentTimeMillis()
        refreshState()
        refreshVideoState()
        val settings = _state.value.foregroundNewMediaSettings
        val result = ForegroundNewMediaRules.evaluate(
            before.allPhotos, _state.value.allPhotos, before.allVideos, _state.value.allVideos, startedAt, settings
        )
        // Without new items no event is posted, so the lists neither scroll nor show a message.
        if (result.newPhotoCount == 0 && result.newVideoCount == 0) return
        // The id is one more than the previous event's, starting at 1. Two events with the same
        // counts therefore still differ.
        _state.update {
            it.copy(
                foregroundNewMediaEvent = ForegroundNewMediaEvent(
                    (it.foregroundNewMediaEvent?.id ?: 0L) + 1, result.newPhotoCount, result.newVideoCount, settings,
                    result.scrollPhotosToTop, result.scrollVideosToTop,
                )
            )
        }
        result.message?.let(::postMessage)
    }

    /**
     * messageId grows with every message, so the same text posted twice still shows again.
     */
    fun postMessage(message: String) {
        _state.update { it.copy(message = message, messageId = it.messageId + 1) }
    }

    /**
     * The state flips only after the setting is saved. If saving throws, the state keeps the
     * disclaimer unaccepted.
     */
    fun acceptDisclaimer() {
        viewModelScope.launch {
            settingsRepository.acceptDisclaimer()
            _state.update { it.copy(disclaimerAccepted = true) }
        }
    }

    fun requestAccountSms(phone: String) {
        // An invalid phone is only reported; nothing is sent.
        AccountServerRules.phoneInputError(phone)?.let { postMessage(it); return }
        val current = _state.value
        // Returns silently while a request is in flight or the countdown is running.
        if (!AccountServerRules.isSmsRequestButtonEnabled(current.accountSmsRequesting, current.accountSmsCooldownSeconds)) return
        // The flag is set before the launch, so a call arriving after this line returns at the
        // check above.
        _state.update { it.copy(accountSmsRequesting = true) }
        viewModelScope.launch {
            try {
                accountRepository.requestSms(phone.trim())
                _state.update { it.copy(accountSmsRequesting = false, accountSmsCodeRequested = true) }
                postMessage("验证码已发送")
                // The countdown starts only after a successful send.
                startSmsCooldown()
            } catch (error: AccountApiException) {
                _state.update { it.copy(accountSmsRequesting = false) }
                postMessage(error.userMessage)
            }
        }
    }

    fun loginWithSms(phone: String, code: String) {
        // The phone error takes precedence; the code is checked only when the phone is valid.
        val inputError = AccountServerRules.phoneInputError(phone) ?: AccountServerRules.codeInputError(code)
        if (inputError != null) {
            postMessage(inputError)
            return
        }
        // Prevents a second login while one is in flight.
        if (_state.value.accountLoggingIn) return
        _state.update { it.copy(accountLoggingIn = true) }
        viewModelScope.launch {
            try {
                val session = accountRepository.loginWithSms(
                    phone = phone.trim(),
                    code = code.trim(),
                    deviceName = Build.MODEL,
                    appVersion = BuildConfig.VERSION_NAME
                )
                _state.update { it.copy(accountLoggingIn = false, accountUserId = session.userId, accountDeviceId = session.deviceId) }
                // The runtime gets the user and device before the profile loads, so the attachment
                // stands even if the profile call fails.
                batchRuntime.attachAccount(session.userId, session.deviceId)
                loadAccountProfile()
            } catch (error: AccountApiException) {
                _state.update { it.copy(accountLoggingIn = false) }
                postMessage(error.userMessage)
            }
        }
    }

    /**
     * Counts down from SMS_REQUEST_COOLDOWN_SECONDS, one step a second. With 3 the state shows 3,
     * 2, 1, then 0 about three seconds later.
     */
    private fun startSmsCooldown() {
        smsCooldownJob?.cancel()
        smsCooldownJob = viewModelScope.launch {
            var seconds = AccountServerRules.SMS_REQUEST_COOLDOWN_SECONDS
            while (seconds > 0) {
                _state.update { it.copy(accountSmsCooldownSeconds = seconds) }
                delay(1_000)
                seconds--
            }
            // The final zero lets the request button enable again. If the job is cancelled
            // mid-count, this zero is never written.
            _state.update { it.copy(accountSmsCooldownSeconds = 0) }
        }
    }

    /**
     * update is inline, so the settings are read inside it; a concurrent write makes it read them
     * again rather than drop that write.
     */
    private suspend fun loadSettings() {
        val settings = settingsRepository
        _state.update {
            // settingsLoaded turns true in the same write as the loaded values, so no reader sees
            // it true while defaults are still in place.
            it.copy(
                settingsLoaded = true,
                disclaimerAccepted = settings.disclaimerAccepted(),
                sortOrder = settings.sortOrder(),
                videoSortOrder = settings.videoSortOrder(),
                gallerySortOrder = settings.gallerySortOrder(),
                videoCollectionSortOrder = settings.videoCollectionSortOrder(),
                quickRemarkSwitch = settings.quickRemarkSwitch(),
                aiDescriptionThinkingEnabled = settings.aiDescriptionThinkingEnabled(),
                aiVideoDescriptionModelOption = settings.aiVideoDescriptionModelOption(),
                aiVideoDescriptionIncludeAudio = settings.aiVideoDescriptionIncludeAudio(),
                photoSpeechSettings = settings.photoSpeechSettings(),
                videoSpeechSettings = settings.videoSpeechSettings(),
                detailPhotoAnnounceNumber = settings.detailPhotoAnnounceNumber(),
                detailPhotoAnnounceNote = settings.detailPhotoAnnounceNote(),
                detailVideoAnnounceNumber = settings.detailVideoAnnounceNumber(),
                detailVideoAnnounceNote = settings.detailVideoAnnounceNote(),
                photoDetailBottomMenuSettings = settings.photoDetailBottomMenuSettings(),
                videoDetailBottomMenuSettings = settings.videoDetailBottomMenuSettings(),
                shareCompressionOption = settings.shareCompressionOption(),
                archiveCleanupOption = settings.archiveCleanupOption(),
                displayMode = settings.displayMode(),
                foregroundNewMediaSettings = settings.foregroundNewMediaSettings()
            )
        }
    }

    private suspend fun loadAccountSession() {
        // A failed session read counts as no session: the state is marked loaded with null ids,
        // and neither the runtime nor the profile is touched.
        val session = runCatching { accountRepository.loadLocalSession() }.getOrNull()
        _state.update { it.copy(accountSessionLoaded = true, accountUserId = session?.userId, accountDeviceId = session?.deviceId) }
        session?.let { batchRuntime.attachAccount(it.userId, it.deviceId) }
        if (session != null) loadAccountProfile()
    }

    internal suspend fun loadAccountProfile() {
        try {
            // Only AccountApiException is caught; any other exception propagates to the calling
            // coroutine.
            val profile = accountRepository.loadProfile()
            _state.update { it.withAccountProfile(profile) }
        } catch (error: AccountApiException) {
            // A cleared session (e.g. a revoked device) logs the app out; other failures keep the
            // session and only leave the profile fields empty.
            if (accountRepository.loadLocalSession() == null) {
                clearAccountState()
            }
        }
    }

    /**
     * The beta policy is part of the update check, so it runs at every start; the check time is
     * recorded for the once-a-day rule of the later automatic checks.
     */
    internal suspend fun checkForUpdateAtStart() {
        // updateChecking stays true for the whole network call. It is cleared in the same update
        // that stores the result.
        _state.update { it.copy(updateChecking = true) }
        val result = appUpdateRepository.checkForUpdate(
            currentVersionCode = BuildConfig.VERSION_CODE,
            betaAccessEnforced = BuildConfig.ECHOTIME_BETA_ACCESS_ENFORCED
        )
        // The time is saved for every outcome, a failed check included.
        settingsRepository.setLastAutomaticUpdateCheckAt(System.currentTimeMillis())
        // Available and Blocked both store the offer and its history; only Blocked sets
        // betaAccessBlock. betaAccessInitialized turns true for every outcome.
        _state.update {
            when (result) {
                is AppUpdateCheckResult.Available -> it.copy(
                    availableUpdate = result.manifest,
                    availableUpdateHistory = result.history
                )
                is AppUpdateCheckResult.Blocked -> it.copy(
                    betaAccessBlock = BetaAccessBlock(result.message, result.allowUpdate),
                    availableUpdate = result.manifest,
                    availableUpdateHistory = result.history
                )
                // An automatic check stays silent when there is nothing to offer or it failed.
                is AppUpdateCheckResult.NoUpdate, is AppUpdateCheckResult.Failed -> it
            }.copy(updateChecking = false, betaAccessInitialized = true)
        }
    }

    /** The update state of a checked start is left to the next view model of the process. */
    override fun onCleared() {
        // Saves nothing if the start check had not finished. In that case the next view model
        // checks again if the rule allows it.
        if (_state.value.betaAccessInitialized) processUpdateCheck = _state.value
    }

    companion object {
        /** What the start's update check of this process found, as the last view model left it. */
        private var processUpdateCheck: EchoTimeUiState? = null
    }
}
