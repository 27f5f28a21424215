/*
 * Holds one immutable snapshot of everything the screen shows. It covers loading flags, user
 * settings, photo and video lists with album and collection membership, update progress, account
 * and SMS flows, pending AI dialogs, billing data and a one-off message. Every property has a
 * default, so calling the constructor with no arguments yields the starting state: only `loading`
 * is true, lists and maps are empty, optional objects are null, and settings come from the
 * referenced default factories. Because it is a data class, a change is made by `copy` with the
 * changed fields, leaving the earlier snapshot untouched.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountDevice
import com.soltevik.echotime.data.billing.BillingBenefits
import com.soltevik.echotime.data.billing.BillingEntitlement
import com.soltevik.echotime.data.billing.BillingLedgerItem
import com.soltevik.echotime.data.billing.BillingProduct
import com.soltevik.echotime.data.billing.BillingRechargeOrder
import com.soltevik.echotime.data.billing.BillingWallet
import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.model.AppUpdateHistoryItem
import com.soltevik.echotime.domain.model.AppUpdateManifest
import com.soltevik.echotime.domain.model.DetailBottomMenuSettings
import com.soltevik.echotime.domain.model.GallerySortOrder
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.SortOrder
import com.soltevik.echotime.domain.model.SystemFolder
import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.ArchiveCleanupOption
import com.soltevik.echotime.domain.rules.DisplayMode
import com.soltevik.echotime.domain.rules.ForegroundNewMediaSettings
import com.soltevik.echotime.domain.rules.ShareCompressionOption
import com.soltevik.echotime.domain.rules.SharePackageRules

/**
 * The generated `equals` compares every property, including list and map contents. So a `copy`
 * with identical values equals the previous state, while two states with the same `message` text
 * still differ if `messageId` differs. `albumPhotoKeys` and `videoCollectionKeys` map a `Long` id
 * to a set of `String` keys, so a key can appear at most once per id. For nullable fields, null
 * means the item is absent, such as no pending dialog, no available update or no order in
 * progress. `placeScope` stores two strings as a `Pair` with no names for its parts.
 */
data class EchoTimeUiState(
    val loading: Boolean = true,
    val videoLoading: Boolean = false,
    val disclaimerAccepted: Boolean = false,
    val settingsLoaded: Boolean = false,
    val sortOrder: SortOrder = SortOrder.NewestFirst,
    val videoSortOrder: SortOrder = SortOrder.NewestFirst,
    val gallerySortOrder: GallerySortOrder = GallerySortOrder.CreatedOldestFirst,
    val videoCollectionSortOrder: GallerySortOrder = GallerySortOrder.CreatedOldestFirst,
    val quickRemarkSwitch: Boolean = false,
    val aiDescriptionThinkingEnabled: Boolean = false,
    val aiVideoDescriptionModelOption: String = "fast",
    val aiVideoDescriptionIncludeAudio: Boolean = false,
    val photoSpeechSettings: MediaSpeechSettings = MediaSpeechSettings.default(),
    val videoSpeechSettings: MediaSpeechSettings = MediaSpeechSettings.videoDefault(),
    val detailPhotoAnnounceNumber: Boolean = true,
    val detailPhotoAnnounceNote: Boolean = true,
    val detailVideoAnnounceNumber: Boolean = true,
    val detailVideoAnnounceNote: Boolean = true,
    val photoDetailBottomMenuSettings: DetailBottomMenuSettings = DetailBottomMenuSettings.photoDefault(),
    val videoDetailBottomMenuSettings: DetailBottomMenuSettings = DetailBottomMenuSettings.videoDefault(),
    val shareCompressionOption: ShareCompressionOption = SharePackageRules.defaultCompressionOption(),
    val archiveCleanupOption: ArchiveCleanupOption = SharePackageRules.defaultCleanupOption(),
    val foregroundNewMediaSettings: ForegroundNewMediaSettings = ForegroundNewMediaSettings(),
    val displayMode: DisplayMode = DisplayMode.FollowSystem,

    val allPhotos: List<PhotoItem> = emptyList(),
    val allVideos: List<VideoItem> = emptyList(),
    val customAlbums: List<AlbumWithCount> = emptyList(),
    val albumPhotoKeys: Map<Long, Set<String>> = emptyMap(),
    val videoCollections: List<VideoCollectionWithCount> = emptyList(),
    val videoCollectionKeys: Map<Long, Set<String>> = emptyMap(),
    val systemFolders: List<SystemFolder> = emptyList(),

    val pendingAlbumSelection: PendingAlbumSelection? = null,
    val pendingVideoCollectionSelection: PendingVideoCollectionSelection? = null,
    val updateChecking: Boolean = false,
    val availableUpdate: AppUpdateManifest? = null,
    val availableUpdateHistory: List<AppUpdateHistoryItem> = emptyList(),
    val bundledUpdateHistory: List<AppUpdateHistoryItem> = emptyList(),
    val updateDownloading: Boolean = false,
    val updateProgressText: String? = null,
    val pendingUpdateInstallFilePath: String? = null,
    val currentVersionReinstallManifest: AppUpdateManifest? = null,
    val betaAccessBlock: BetaAccessBlock? = null,
    val accountUserId: String? = null,
    val accountStatus: String? = null,
    val accountNickname: String? = null,
    val accountPhoneMasked: String? = null,
    val accountLastLoginIp: String? = null,
    val accountLastUsedIp: String? = null,
    val accountLastUsedAt: Long? = null,
    val accountDevices: List<AccountDevice> = emptyList(),
    val accountSessionLoaded: Boolean = false,
    val accountLoading: Boolean = false,
    val accountProfileSaving: Boolean = false,
    val accountSmsRequesting: Boolean = false,
    val accountSmsCooldownSeconds: Int = 0,
    val accountSmsCodeRequested: Boolean = false,
    val accountLoggingIn: Boolean = false,
    val accountDevicesLoading: Boolean = false,
    val accountPhoneSmsRequesting: Boolean = false,
    val accountPhoneSmsCooldownSeconds: Int = 0,
    val accountPhoneSmsCodeRequested: Boolean = false,
    val accountPhoneChanging: Boolean = false,
    val accountDeleteSmsRequesting: Boolean = false,
    val accountDeleteSmsCooldownSeconds: Int = 0,
    val accountDeleteSmsCodeRequested: Boolean = false,
    val accountDeleting: Boolean = false,
    val accountDangerActionLoading: Boolean = false,
    val accountDeviceId: String? = null,
    val pendingAiConsent: PendingAiConsent? = null,
    val pendingAiQuote: PendingAiQuote? = null,
    val aiPhotoOperation: AiPhotoOperation? = null,
    val aiPhotoResultDialog: AiPhotoResultDialog? = null,
    val aiHistory: AiHistoryState = AiHistoryState(),
    val foregroundNewMediaEvent: ForegroundNewMediaEvent? = null,
    val betaAccessInitialized: Boolean = false,
    val billingLoading: Boolean = false,
    val billingProducts: List<BillingProduct> = emptyList(),
    val billingWallet: BillingWallet? = null,
    val billingLedger: List<BillingLedgerItem> = emptyList(),
    val billingEntitlements: List<BillingEntitlement> = emptyList(),
    val billingBenefits: BillingBenefits? = null,
    val billingCreatingOfferId: String? = null,
    val billingSyncingOrderId: String? = null,
    val billingError: String? = null,
    val billingMessage: String? = null,
    val billingOrder: BillingRechargeOrder? = null,
    val billingPaymentRequest: BillingPaymentLaunchRequest? = null,
    val message: String? = null,
    val messageId: Long = 0,
    val placesEnabled: Boolean = false,
    val placesProgress: String? = null,
    val placeScope: Pair<String, String>? = null
)
