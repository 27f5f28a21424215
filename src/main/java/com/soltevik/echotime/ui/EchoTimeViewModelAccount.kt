/*
 * Runs the account centre's server actions from the view model and keeps the ui state in step with
 * them. Each action checks its input, drops repeats while a busy flag in the state is set, sets
 * that flag, then calls the account repository in a coroutine on viewModelScope and clears the
 * flag with the result. An AccountApiException goes through accountActionFailed, which logs the
 * app out only if the repository has dropped the local session. A sent SMS code starts a countdown
 * job kept in phoneSmsCooldownJob or deleteSmsCooldownJob, which is cancelled before a new one
 * starts and when the account is cleared.
 */
package com.soltevik.echotime.ui

import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.domain.rules.AccountServerRules
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Forgets the account in the ui state (profile, devices, the phone change and deletion flows)
 * and in the batch runtime. The login's own SMS fields stay, since the login screen comes next.
 */
internal fun EchoTimeViewModel.clearAccountState() {
    // The countdown jobs are cancelled first, so a ticker that is still running cannot write its
    // seconds back over the zeros set below.
    phoneSmsCooldownJob?.cancel()
    deleteSmsCooldownJob?.cancel()
    batchRuntime.accountChanged()
    _state.update {
        it.copy(
            accountUserId = null,
            accountDeviceId = null,
            accountStatus = null,
            accountNickname = null,
            accountPhoneMasked = null,
            accountLastLoginIp = null,
            accountLastUsedIp = null,
            accountLastUsedAt = null,
            accountDevices = emptyList(),
            accountLoading = false,
            accountProfileSaving = false,
            accountDevicesLoading = false,
            accountPhoneSmsRequesting = false,
            accountPhoneSmsCooldownSeconds = 0,
            accountPhoneSmsCodeRequested = false,
            accountPhoneChanging = false,
            accountDeleteSmsRequesting = false,
            accountDeleteSmsCooldownSeconds = 0,
            accountDeleteSmsCodeRequested = false,
            accountDeleting = false,
            accountDangerActionLoading = false
        )
    }
}

/**
 * Loads the profile again, e.g. when the account centre opens.
 */
fun EchoTimeViewModel.refreshAccountProfile() {
    // The flag is set before launching, so the loading state shows at once; there is no busy check
    // here, so each call starts its own load.
    _state.update { it.copy(accountLoading = true) }
    viewModelScope.launch {
        loadAccountProfile()
        _state.update { it.copy(accountLoading = false) }
    }
}

fun EchoTimeViewModel.updateAccountNickname(nickname: String) {
    // Bad input is reported and returns before the busy check, so it never sets
    // accountProfileSaving.
    AccountServerRules.nicknameInputError(nickname)?.let { postMessage(it); return }
    // A second tap while a save is in flight is dropped without a message.
    if (_state.value.accountProfileSaving) return
    _state.update { it.copy(accountProfileSaving = true) }
    viewModelScope.launch {
        try {
            val profile = accountRepository.updateNickname(nickname.trim())
            // The profile merge and the flag reset happen in one update, so the screen never sees
            // the new name with the button still busy.
            _state.update { it.withAccountProfile(profile).copy(accountProfileSaving = false) }
            postMessage("昵称已保存")
        } catch (error: AccountApiException) {
            // The flag is reset before accountActionFailed, so the button comes back even if the
            // session is cleared next.
            _state.update { it.copy(accountProfileSaving = false) }
            accountActionFailed(error)
        }
    }
}

/**
 * The code goes to the new number; its cooldown is separate from the login's.
 */
fun EchoTimeViewModel.requestPhoneChangeSms(phone: String) {
    AccountServerRules.phoneInputError(phone)?.let { postMessage(it); return }
    val current = _state.value
    // This is the same check the send button uses, so calls during a request or a running
    // countdown are ignored.
    if (!AccountServerRules.isSmsRequestButtonEnabled(current.accountPhoneSmsRequesting, current.accountPhoneSmsCooldownSeconds)) return
    _state.update { it.copy(accountPhoneSmsRequesting = true) }
    viewModelScope.launch {
        try {
            accountRepository.requestPhoneChangeSms(phone.trim())
            _state.update { it.copy(accountPhoneSmsRequesting = false, accountPhoneSmsCodeRequested = true) }
            postMessage("验证码已发送")
            // The old ticker is cancelled first, so two countdowns never write the same field in
            // turn.
            phoneSmsCooldownJob?.cancel()
            phoneSmsCooldownJob = accountSmsCooldown { state, seconds -> state.copy(accountPhoneSmsCooldownSeconds = seconds) }
        } catch (error: AccountApiException) {
            _state.update { it.copy(accountPhoneSmsRequesting = false) }
            accountActionFailed(error)
        }
    }
}

fun EchoTimeViewModel.changeAccountPhone(phone: String, code: String, onChanged: () -> Unit) {
    // The Elvis chain reports only the first problem: the code is checked only when the phone
    // number passes.
    val inputError = AccountServerRules.phoneInputError(phone) ?: AccountServerRules.codeInputError(code)
    if (inputError != null) {
        postMessage(inputError)
        return
    }
    if (_state.value.accountPhoneChanging) return
    _state.update { it.copy(accountPhoneChanging = true) }
    viewModelScope.launch {
        try {
            val profile = accountRepository.changePhone(phone.trim(), code.trim())
            // The code has been used, so the countdown stops and its fields are reset together
            // with the new profile.
            phoneSmsCooldownJob?.cancel()
            _state.update {
                it.withAccountProfile(profile).copy(
                    accountPhoneChanging = false,
                    accountPhoneSmsCodeRequested = false,
                    accountPhoneSmsCooldownSeconds = 0
                )
            }
            postMessage("手机号已更换")
            // onChanged runs only on success, after the state already shows the new number.
            onChanged()
        } catch (error: AccountApiException) {
            _state.update { it.copy(accountPhoneChanging = false) }
            accountActionFailed(error)
        }
    }
}

fun EchoTimeViewModel.loadAccountDevices() {
    // accountDevicesLoading is shared with revokeAccountDevice and has no guard, so overlapping
    // calls clear it as each one finishes.
    _state.update { it.copy(accountDevicesLoading = true) }
    viewModelScope.launch {
        try {
            val devices = accountRepository.loadDevices()
            _state.update { it.copy(accountDevicesLoading = false, accountDevices = devices) }
        } catch (error: AccountApiException) {
            _state.update { it.copy(accountDevicesLoading = false) }
            accountActionFailed(error)
        }
    }
}

fun EchoTimeViewModel.revokeAccountDevice(deviceId: String) {
    _state.update { it.copy(accountDevicesLoading = true) }
    viewModelScope.launch {
        try {
            // The repository answers with the updated list, which replaces accountDevices without
            // a second load.
            val devices = accountRepository.revokeDevice(deviceId)
            _state.update { it.copy(accountDevicesLoading = false, accountDevices = devices) }
            postMessage("设备已下线")
        } catch (error: AccountApiException) {
            _state.update { it.copy(accountDevicesLoading = false) }
            accountActionFailed(error)
        }
    }
}

/**
 * The local session is cleared even when the server cannot be reached.
 */
fun EchoTimeViewModel.logoutAccount() {
    // accountDangerActionLoading is shared by logout, logout-all and deletion, so one running
    // action blocks the other two from starting.
    if (_state.value.accountDangerActionLoading) return
    _state.update { it.copy(accountDangerActionLoading = true) }
    viewModelScope.launch {
        // There is no try here; the flag is reset by clearAccountState, not in this function.
        accountRepository.logout()
        clearAccountState()
        postMessage("已退出登录")
    }
}

/**
 * This device stays logged in when the server refuses.
 */
fun EchoTimeViewModel.logoutAllAccountDevices() {
    if (_state.value.accountDangerActionLoading) return
    _state.update { it.copy(accountDangerActionLoading = true) }
    viewModelScope.launch {
        try {
            // clearAccountState runs only after logoutAll returns, so an exception skips it and
            // the state is kept.
            accountRepository.logoutAll()
            clearAccountState()
            postMessage("已退出所有设备")
        } catch (error: AccountApiException) {
            _state.update { it.copy(accountDangerActionLoading = false) }
            accountActionFailed(error)
        }
    }
}

/**
 * The code goes to the account's current phone number.
 */
fun EchoTimeViewModel.requestAccountDeleteSms() {
    val current = _state.value
    if (!AccountServerRules.isSmsRequestButtonEnabled(current.accountDeleteSmsRequesting, current.accountDeleteSmsCooldownSeconds)) return
    _state.update { it.copy(accountDeleteSmsRequesting = true) }
    viewModelScope.launch {
        try {
            accountRepository.requestAccountDeleteSms()
            _state.update { it.copy(accountDeleteSmsRequesting = false, accountDeleteSmsCodeRequested = true) }
            postMessage("验证码已发送")
            deleteSmsCooldownJob?.cancel()
            deleteSmsCooldownJob = accountSmsCooldown { state, seconds -> state.copy(accountDeleteSmsCooldownSeconds = seconds) }
        } catch (error: AccountApiException) {
            _state.update { it.copy(accountDeleteSmsRequesting = false) }
            accountActionFailed(error)
        }
    }
}

fun EchoTimeViewModel.deleteAccount(code: String) {
    AccountServerRules.codeInputError(code)?.let { postMessage(it); return }
    if (_state.value.accountDeleting) return
    // Both flags are set, so the logout buttons are blocked while the deletion runs; on success
    // clearAccountState resets both.
    _state.update { it.copy(accountDeleting = true, accountDangerActionLoading = true) }
    viewModelScope.launch {
        try {
            accountRepository.deleteAccount(code.trim())
            clearAccountState()
            postMessage("账号已注销")
        } catch (error: AccountApiException) {
            _state.update { it.copy(accountDeleting = false, accountDangerActionLoading = false) }
            accountActionFailed(error)
        }
    }
}

/**
 * A failure the repository answered by clearing the session (a 401 after the retry, a revoked
 * device) logs the app out; any other keeps the account. The server's message is shown either way.
 */
private suspend fun EchoTimeViewModel.accountActionFailed(error: AccountApiException) {
    // The session is read again after the failure, because the repository may have cleared it
    // while handling the error.
    if (accountRepository.loadLocalSession() == null) clearAccountState()
    postMessage(error.userMessage)
}

/**
 * The set lambda picks the field, so one loop serves both the phone-change countdown and the
 * deletion countdown.
 */
private fun EchoTimeViewModel.accountSmsCooldown(set: (EchoTimeUiState, Int) -> EchoTimeUiState): Job =
    viewModelScope.launch {
        // With a constant of 3, this writes 3, 2 and 1 one second apart and then 0. Cancelling the
        // job during delay stops all later writes, including the final 0.
        var seconds = AccountServerRules.SMS_REQUEST_COOLDOWN_SECONDS
        while (seconds > 0) {
            _state.update { set(it, seconds) }
            delay(1_000)
            seconds--
        }
        _state.update { set(it, 0) }
    }
