package com.soltevik.echotime.ui

import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.BuildConfig
import com.soltevik.echotime.data.update.AppUpdateCheckResult
import com.soltevik.echotime.data.update.AppUpdateDownloadResult
import com.soltevik.echotime.domain.model.AppUpdateManifest
import com.soltevik.echotime.domain.rules.AppUpdateRules
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The automatic check after the start: when the app comes back to the foreground, once the start
 * check has run and a day has passed since the last automatic check.
 */
internal fun EchoTimeViewModel.checkForUpdateInForeground() {
    val current = _state.value
    if (current.updateChecking || current.updateDownloading) return
    viewModelScope.launch {
        if (AppUpdateRules.shouldRunForegroundAutomaticCheck(
                startupCheckRequested = current.betaAccessInitialized,
                lastCheckAtMillis = settingsRepository.lastAutomaticUpdateCheckAt(),
                nowMillis = System.currentTimeMillis()
            )
        ) {
            checkForUpdateAtStart()
        }
    }
}

/**
 * The check from 我的. Unlike the automatic one it reports every outcome; where the server's
 * latest version is the installed one, it offers to reinstall it.
 */
internal fun EchoTimeViewModel.checkForUpdateManually() {
    val current = _state.value
    if (current.updateChecking || current.updateDownloading) return
    _state.update { it.copy(updateChecking = true) }
    viewModelScope.launch {
        val result = appUpdateRepository.checkForUpdate(
            currentVersionCode = BuildConfig.VERSION_CODE,
            betaAccessEnforced = BuildConfig.ECHOTIME_BETA_ACCESS_ENFORCED
        )
        when (result) {
            is AppUpdateCheckResult.Available -> _state.update {
                it.copy(availableUpdate = result.manifest, availableUpdateHistory = result.history)
            }
            is AppUpdateCheckResult.Blocked -> _state.update {
                it.copy(
                    betaAccessBlock = BetaAccessBlock(result.message, result.allowUpdate),
                    availableUpdate = result.manifest,
                    availableUpdateHistory = result.history
                )
            }
            is AppUpdateCheckResult.NoUpdate -> {
                val latest = appUpdateRepository.loadLatestManifest()
                    ?.takeIf { it.versionCode == BuildConfig.VERSION_CODE }
                if (latest != null) {
                    _state.update { it.copy(currentVersionReinstallManifest = latest) }
                } else {
                    postMessage("当前已是最新版本")
                }
            }
            is AppUpdateCheckResult.Failed -> postMessage(result.message)
        }
        _state.update { it.copy(updateChecking = false) }
    }
}

fun EchoTimeViewModel.downloadAvailableUpdate() {
    _state.value.availableUpdate?.let { startUpdateDownload(it) }
}

/**
 * Later is for this offer only: the next automatic or manual check offers the update again.
 */
fun EchoTimeViewModel.dismissUpdateDialog() {
    _state.update { it.copy(availableUpdate = null, availableUpdateHistory = emptyList()) }
}

fun EchoTimeViewModel.downloadCurrentVersionForReinstall() {
    val manifest = _state.value.currentVersionReinstallManifest ?: return
    _state.update { it.copy(currentVersionReinstallManifest = null) }
    startUpdateDownload(manifest)
}

fun EchoTimeViewModel.dismissCurrentVersionReinstallDialog() {
    _state.update { it.copy(currentVersionReinstallManifest = null) }
}

fun EchoTimeViewModel.cancelUpdateDownload() {
    updateDownloadJob?.cancel()
    _state.update { it.copy(updateDownloading = false, updateProgressText = null) }
    postMessage(AppUpdateRules.downloadCanceledMessage())
}

/**
 * Ends the install step: after the installer was opened, or when the user stops the update at the
 * permission. A stopped update also closes its offer, except under the beta block, where the
 * update is the only way on.
 */
internal fun EchoTimeViewModel.finishUpdateInstall(updateStopped: Boolean) {
    _state.update {
        if (updateStopped && it.betaAccessBlock == null) {
            it.copy(pendingUpdateInstallFilePath = null, availableUpdate = null, availableUpdateHistory = emptyList())
        } else {
            it.copy(pendingUpdateInstallFilePath = null)
        }
    }
}

internal fun EchoTimeViewModel.loadBundledUpdateHistory() {
    viewModelScope.launch {
        val history = appUpdateRepository.loadBundledHistory()
        _state.update { it.copy(bundledUpdateHistory = history) }
    }
}

/**
 * The repository checks the size, SHA-256, package name and signature; a package that passes is
 * handed to the install step through pendingUpdateInstallFilePath. A cancelled download may still
 * be blocked in a read; a new one waits for it, as both write the same file.
 */
private fun EchoTimeViewModel.startUpdateDownload(manifest: AppUpdateManifest) {
    if (_state.value.updateDownloading) return
    _state.update {
        it.copy(
            updateDownloading = true,
            updateProgressText = AppUpdateRules.downloadProgressText(0L, manifest.apkSizeBytes)
        )
    }
    val previous = updateDownloadJob
    updateDownloadJob = viewModelScope.launch {
        previous?.cancelAndJoin()
        val result = appUpdateRepository.downloadUpdate(manifest) { downloaded, total ->
            _state.update { it.copy(updateProgressText = AppUpdateRules.downloadProgressText(downloaded, total)) }
        }
        when (result) {
            is AppUpdateDownloadResult.Ready -> _state.update {
                it.copy(updateDownloading = false, updateProgressText = null, pendingUpdateInstallFilePath = result.filePath)
            }
            is AppUpdateDownloadResult.Failed -> {
                _state.update { it.copy(updateDownloading = false, updateProgressText = null) }
                postMessage(result.message)
            }
        }
    }
}
