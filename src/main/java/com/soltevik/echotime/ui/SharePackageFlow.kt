package com.soltevik.echotime.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.soltevik.echotime.data.share.ArchivePackageFile
import com.soltevik.echotime.data.share.SharePackageRepository
import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import com.soltevik.echotime.domain.rules.ShareCompressionOption
import com.soltevik.echotime.domain.rules.SharePackageRules
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The package manager (压缩包管理). */
internal const val ARCHIVE_PACKAGES_ROUTE = "archivePackages"

/** The screen that makes one package from photos and videos picked across its tabs. */
internal const val CREATE_ARCHIVE_PACKAGE_ROUTE = "createPackage"

/**
 * Whether the app may write EchoTime/Packages: all-files access from Android 11 on, the legacy
 * write permission before.
 */
internal fun hasArchiveStorageAccess(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

/**
 * Packages the collection's videos that still exist; missing ones are reported first, as for an
 * album.
 */
internal fun requestPackageShare(
    viewModel: EchoTimeViewModel,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
    scope: CoroutineScope,
    onRequestPackageShare: (ShareRequest) -> Unit,
    collection: VideoCollectionWithCount,
) {
    val videos = viewModel.state.value.videosOfCollection(collection.collection.collectionId)
    if (videos.isEmpty()) {
        onShowInfoDialog("影集中没有视频，无法打包分享。") {}
        return
    }
    scope.launch {
        val partition = viewModel.validateVideosForOperation(videos)
        val request = ShareRequest(videos = partition.available)
        val message = invalidVideoMessage(videos.size, partition.available.size)
        when {
            message == null -> onRequestPackageShare(request)
            partition.available.isEmpty() -> onShowInfoDialog(message) {}
            else -> onShowInfoDialog(message) { onRequestPackageShare(request) }
        }
    }
}

/**
 * Starts a package share: with storage access the compression choice opens at once; otherwise
 * the access is asked for first and the request waits for it.
 */
internal fun echoTimeAppBeginPackageShare(
    deleteStatePersistence: DeleteStatePersistence,
    legacyWritePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: EchoTimeViewModel,
    context: Context,
    legacyArchiveAction: MutableState<PendingArchivePermissionAction?>,
    navController: NavHostController,
    sharePackageConfigRequest: MutableState<ShareRequest?>,
    archivePermissionPrompt: MutableState<PendingArchivePermissionAction?>,
    request: ShareRequest,
) {
    runWithArchiveAccess(
        deleteStatePersistence, legacyWritePermissionLauncher, context, legacyArchiveAction, navController,
        sharePackageConfigRequest, archivePermissionPrompt, PendingArchivePermissionAction(shareRequest = request),
    )
}

/** Opens 压缩包管理 once the app may manage EchoTime/Packages. */
internal fun openArchivePackageManager(
    deleteStatePersistence: DeleteStatePersistence,
    legacyWritePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: EchoTimeViewModel,
    context: Context,
    legacyArchiveAction: MutableState<PendingArchivePermissionAction?>,
    navController: NavHostController,
    sharePackageConfigRequest: MutableState<ShareRequest?>,
    archivePermissionPrompt: MutableState<PendingArchivePermissionAction?>,
) {
    runWithArchiveAccess(
        deleteStatePersistence, legacyWritePermissionLauncher, context, legacyArchiveAction, navController,
        sharePackageConfigRequest, archivePermissionPrompt, PendingArchivePermissionAction(openManager = true),
    )
}

/**
 * From Android 11 on the prompt (去授权) leads to the all-files settings; before, the legacy write
 * permission is asked for, and the action is saved until the answer comes back.
 */
private fun runWithArchiveAccess(
    deleteStatePersistence: DeleteStatePersistence,
    legacyWritePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    legacyArchiveAction: MutableState<PendingArchivePermissionAction?>,
    navController: NavHostController,
    sharePackageConfigRequest: MutableState<ShareRequest?>,
    archivePermissionPrompt: MutableState<PendingArchivePermissionAction?>,
    action: PendingArchivePermissionAction,
) {
    when {
        hasArchiveStorageAccess(context) -> continueArchiveAction(navController, sharePackageConfigRequest, action)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> archivePermissionPrompt.value = action
        else -> {
            legacyArchiveAction.value = action
            deleteStatePersistence.legacyArchive.persist(action)
            legacyWritePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }
}

/** What waited for the storage access: the manager opens, or the compression choice for the request. */
internal fun continueArchiveAction(
    navController: NavHostController,
    sharePackageConfigRequest: MutableState<ShareRequest?>,
    action: PendingArchivePermissionAction,
) {
    if (action.openManager) navController.navigate(ARCHIVE_PACKAGES_ROUTE)
    action.shareRequest?.let { sharePackageConfigRequest.value = it }
}

/** The answer to the legacy write permission: the saved action goes on, or is dropped with a message. */
internal fun onLegacyArchivePermissionResult(
    granted: Boolean,
    deleteStatePersistence: DeleteStatePersistence,
    viewModel: EchoTimeViewModel,
    legacyArchiveAction: MutableState<PendingArchivePermissionAction?>,
    navController: NavHostController,
    sharePackageConfigRequest: MutableState<ShareRequest?>,
) {
    val action = legacyArchiveAction.value ?: return
    legacyArchiveAction.value = null
    deleteStatePersistence.legacyArchive.clear()
    if (granted) {
        continueArchiveAction(navController, sharePackageConfigRequest, action)
    } else {
        viewModel.postMessage(ARCHIVE_PERMISSION_DENIED_MESSAGE)
    }
}

internal const val ARCHIVE_PERMISSION_DENIED_MESSAGE = "未获得存储权限，无法创建压缩包。"

/** 去授权: the system page for all-files access of this app (its general page where that is missing). */
internal fun openArchivePermissionSettings(context: Context) {
    val intent = Intent(
        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        Uri.parse("package:${context.packageName}"),
    )
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
    }
}

/**
 * Makes the package on the given scope, reports its progress, and opens the share sheet with the
 * finished zip. A cancelled or failed package leaves no file behind (the repository removes it).
 */
internal fun startSharePackage(
    context: Context,
    scope: CoroutineScope,
    viewModel: EchoTimeViewModel,
    request: ShareRequest,
    option: ShareCompressionOption,
    packageNameInput: String,
    sharePackageJob: MutableState<kotlinx.coroutines.Job?>,
    sharePackageProgress: MutableState<SharePackageProgress?>,
) {
    val repository = SharePackageRepository(context)
    val createdAt = System.currentTimeMillis()
    val packageFileName = SharePackageRules.packageFileName(packageNameInput, createdAt, request.packageMaterialType)
    sharePackageProgress.value = SharePackageProgress(0, request.itemCount, option.label, packageFileName)
    sharePackageJob.value = scope.launch {
        val startedAt = System.currentTimeMillis()
        val archive = try {
            repository.createZipPackage(
                items = request.toPackageItems(),
                compressionOption = option,
                packageNameInput = packageNameInput,
                packageCreatedAtMillis = createdAt,
                packageMaterialType = request.packageMaterialType,
                onProgress = sharePackageProgressHandler(option, packageFileName, sharePackageProgress),
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            sharePackageProgress.value = null
            sharePackageJob.value = null
            viewModel.postMessage("打包失败，请稍后重试。")
            return@launch
        }
        // The progress stays long enough to be read, then names the finished file. 取消打包 in that
        // time drops the package too.
        try {
            delay((SharePackageRules.minimumProgressVisibleMillis - (System.currentTimeMillis() - startedAt)).coerceAtLeast(0L))
            sharePackageProgress.value = sharePackageProgress.value?.copy(
                packageFileName = archive.name,
                phase = SharePackageProgressPhase.OpeningShare,
            )
            delay(SharePackageRules.openingShareVisibleMillis)
        } catch (cancelled: CancellationException) {
            archive.delete()
            throw cancelled
        }
        sharePackageProgress.value = null
        sharePackageJob.value = null
        shareArchiveFiles(context, listOf(archive))
    }
}

/** 取消打包, once confirmed: the job stops (its partial zip is removed) and the dialogs close. */
internal fun cancelPackageShare(
    viewModel: EchoTimeViewModel,
    sharePackageJob: MutableState<kotlinx.coroutines.Job?>,
    confirmCancelSharePackage: MutableState<Boolean>,
    sharePackageProgress: MutableState<SharePackageProgress?>,
) {
    sharePackageJob.value?.cancel()
    sharePackageJob.value = null
    confirmCancelSharePackage.value = false
    sharePackageProgress.value = null
    viewModel.postMessage("已取消打包")
}

/** The share sheet for packages in EchoTime/Packages, through the app's FileProvider. */
internal fun shareArchiveFiles(context: Context, files: List<File>) {
    if (files.isEmpty()) return
    val uris = files.map { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it) }
    val intent = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.single())
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    }
    intent.type = SharePackageRules.packageShareMimeType()
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, "分享压缩包"))
}

/** Shares packages of the manager. */
internal fun archivePackageManagerScreenShareFiles(
    context: Context,
    viewModel: EchoTimeViewModel,
    files: List<ArchivePackageFile>,
) {
    runCatching { shareArchiveFiles(context, files.map { it.file }) }
        .onFailure { viewModel.postMessage("无法打开分享面板，请稍后重试。") }
}
