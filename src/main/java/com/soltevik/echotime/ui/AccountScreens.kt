/*
 * Compose screens for the account. Each one reads EchoTimeUiState and sends every action to
 * EchoTimeViewModel. Moving between pages uses plain route strings passed to onNavigate, or onBack
 * to close. The centre lists the AccountEntryRules actions for the current login state and keeps
 * local state for the nickname dialog and for a logout waiting for confirmation. The phone,
 * devices and deletion pages all start with CloseWhenLoggedOut, so they close themselves once
 * accountUserId turns null. The SMS buttons take their text and their enabled state from
 * AccountServerRules, fed by separate requesting, cooldown and requested fields for each page.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.rules.AccountEntryAction
import com.soltevik.echotime.domain.rules.AccountEntryRules
import com.soltevik.echotime.domain.rules.AccountServerRules
import com.soltevik.echotime.domain.rules.LoginGateRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EchoPlainListCard
import com.soltevik.echotime.ui.components.HeaderRow

// The account screens reached from 我的: the account centre ("account"), the phone change
// ("account/phone"), the devices ("devices") and the account deletion ("account/delete").

private fun AccountEntryAction.label(): String = when (this) {
    // Each label serves as button text and accessibility description, and for the two logout
    // actions as the dialog title. The when is an expression, so a new AccountEntryAction does not
    // compile until it has a label here.
    AccountEntryAction.Login -> LoginGateRules.GO_LOGIN_TEXT
    AccountEntryAction.EditNickname -> "修改昵称"
    AccountEntryAction.ChangePhone -> "更换手机号"
    AccountEntryAction.DeviceManagement -> "登录设备管理"
    AccountEntryAction.LogoutCurrentDevice -> "退出登录"
    AccountEntryAction.LogoutAllDevices -> "退出所有设备"
    AccountEntryAction.DeleteAccount -> "注销账号"
}

/**
 * Shared frame of the centre, phone and deletion pages. It sets the window title for
 * accessibility, then lays out a scrolling column: a header whose 返回 button calls onBack, then the
 * content, with 12dp between items.
 */
@Composable
private fun AccountPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    WindowAccessibilityTitle(title)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HeaderRow(title) { TextButton(onClick = onBack) { Text("返回") } }
        content()
    }
}

/**
 * The pages below the centre need an account: they close once it is gone (logout, deletion, a
 * session the server refused).
 */
@Composable
private fun CloseWhenLoggedOut(state: EchoTimeUiState, onBack: () -> Unit) {
    // Keyed on accountUserId, so the check runs again each time the id changes. A page opened
    // while already logged out closes on its first composition.
    LaunchedEffect(state.accountUserId) {
        if (state.accountUserId == null) onBack()
    }
}

@Composable
internal fun AccountCenterScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    val loggedIn = state.accountUserId != null
    var editingNickname by remember { mutableStateOf(false) }
    // Plain remember: the nickname dialog flag and the pending confirmation are lost on
    // recreation, unlike the rememberSaveable text fields.
    var confirming by remember { mutableStateOf<AccountEntryAction?>(null) }
    // Runs once when the page enters composition, using loggedIn as it was at that moment.
    LaunchedEffect(Unit) { if (loggedIn) viewModel.refreshAccountProfile() }
    AccountPage("账号中心", onBack) {
        if (loggedIn) {
            EchoPlainListCard {
                Text(
                    text = "昵称：" + (state.accountNickname ?: "未设置"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Optional fields that are null are left out rather than shown as unknown.
                state.accountPhoneMasked?.let { Text("手机号：$it") }
                state.accountLastLoginIp?.let { Text("登录 IP：$it") }
                state.accountLastUsedIp?.let { Text("最近使用 IP：$it") }
                // Uses the same formatter as the device rows, so 0 reads as unknown.
                state.accountLastUsedAt?.let { Text(accountDeviceSeenText(it)) }
            }
        }
        AccountEntryRules.accountCenterActions(loggedIn).forEach { action ->
            val danger = action == AccountEntryAction.LogoutAllDevices || action == AccountEntryAction.DeleteAccount
            // While accountDangerActionLoading is true, every action button is disabled, not only
            // the two with the Danger tone.
            AccessibleTextButton(
                text = action.label(),
                contentDescription = action.label(),
                enabled = !state.accountDangerActionLoading,
                onClick = {
                    when (action) {
                        AccountEntryAction.Login -> onNavigate("login")
                        AccountEntryAction.EditNickname -> editingNickname = true
                        AccountEntryAction.ChangePhone -> onNavigate("account/phone")
                        AccountEntryAction.DeviceManagement -> onNavigate("devices")
                        // Both logout actions only set confirming. The view model is called later,
                        // from the dialog below.
                        AccountEntryAction.LogoutCurrentDevice, AccountEntryAction.LogoutAllDevices -> confirming = action
                        // Deletion gets its own page, because it needs an SMS code.
                        AccountEntryAction.DeleteAccount -> onNavigate("account/delete")
                    }
                },
                tone = if (danger) AccessibleButtonTone.Danger else AccessibleButtonTone.Secondary,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // The flag is cleared before updateAccountNickname runs, so the dialog closes whatever the
    // update's outcome.
    if (editingNickname) {
        NicknameDialog(
            initial = state.accountNickname.orEmpty(),
            onSave = {
                editingNickname = false
                viewModel.updateAccountNickname(it)
            },
            onDismiss = { editingNickname = false },
        )
    }
    // all decides both the dialog text and which view-model call 退出 makes. confirming is cleared
    // first, so the dialog is gone before the logout changes state.
    confirming?.let { action ->
        val all = action == AccountEntryAction.LogoutAllDevices
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text(action.label()) },
            text = { Text(if (all) "所有登录此账号的设备都将退出登录。" else "确定退出此设备的登录吗？") },
            confirmButton = {
                TextButton(onClick = {
                    confirming = null
                    if (all) viewModel.logoutAllAccountDevices() else viewModel.logoutAccount()
                }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { confirming = null }) { Text("取消") } },
        )
    }
}

@Composable
private fun NicknameDialog(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // initial is read only when the dialog first enters composition, so a nickname that arrives
    // while the dialog is open does not replace the edit. onSave gets the text untrimmed.
    var nickname by rememberSaveable { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改昵称") },
        text = {
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it },
                label = { Text("昵称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = { TextButton(onClick = { onSave(nickname) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The code is sent to the new number; its button counts down on its own, apart from the login's.
 */
@Composable
internal fun AccountPhoneScreen(state: EchoTimeUiState, viewModel: EchoTimeViewModel, onBack: () -> Unit) {
    // phone and code stay local until a button is pressed. changeAccountPhone is handed onBack, so
    // leaving the page after the change is up to it.
    CloseWhenLoggedOut(state, onBack)
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    val smsText = AccountServerRules.smsRequestButtonText(
        isRequesting = state.accountPhoneSmsRequesting,
        cooldownSeconds = state.accountPhoneSmsCooldownSeconds,
        hasRequested = state.accountPhoneSmsCodeRequested,
    )
    AccountPage("更换手机号", onBack) {
        state.accountPhoneMasked?.let { Text("当前手机号：$it") }
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = { Text("新手机号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        // Sends whatever is typed in the new-number field. Whether the button is enabled depends
        // only on the request and cooldown state, not on the number entered.
        AccessibleTextButton(
            text = smsText,
            contentDescription = smsText,
            enabled = AccountServerRules.isSmsRequestButtonEnabled(state.accountPhoneSmsRequesting, state.accountPhoneSmsCooldownSeconds),
            onClick = { viewModel.requestPhoneChangeSms(phone) },
            tone = AccessibleButtonTone.Secondary,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("验证码") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        // Only accountPhoneChanging disables this button, so an empty phone or code is still
        // passed on.
        AccessibleTextButton(
            text = "确认更换",
            contentDescription = "确认更换",
            enabled = !state.accountPhoneChanging,
            onClick = { viewModel.changeAccountPhone(phone, code, onBack) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Revoked devices are left out. 下线 asks first; the row only records which device was chosen.
 */
@Composable
internal fun AccountDevicesScreen(state: EchoTimeUiState, viewModel: EchoTimeViewModel, onBack: () -> Unit) {
    CloseWhenLoggedOut(state, onBack)
    // Holds the id of the device picked for 下线. While it is non-null, the confirmation dialog
    // below is shown. It is handed to every AccountDeviceItem.
    val revokeDeviceId = remember { mutableStateOf<String?>(null) }
    // The list is filtered again on each recomposition. The keys and the dialog's name lookup both
    // use this filtered list.
    val devices = state.accountDevices.filter { it.revokedAt == null }
    // Devices are reloaded each time the page enters composition.
    LaunchedEffect(Unit) { viewModel.loadAccountDevices() }
    WindowAccessibilityTitle("登录设备管理")
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { HeaderRow("登录设备管理") { TextButton(onClick = onBack) { Text("返回") } } }
        // An empty list shows one message: 正在加载 while a load is running, 暂无登录设备 otherwise.
        if (devices.isEmpty()) {
            item { Text(if (state.accountDevicesLoading) "正在加载" else "暂无登录设备") }
        }
        // Keys come from device ids, so items keep their identity across reloads and removals. The
        // key and content-type helpers get the same list that count is taken from.
        items(
            count = devices.size,
            key = AccountDeviceItemKey({ _, device -> device.id }, devices),
            contentType = AccountDeviceContentType(devices),
        ) { index ->
            AccountDeviceItem(index, devices, state, revokeDeviceId)
        }
    }
    val revokeId = revokeDeviceId.value
    if (revokeId != null) {
        // If the chosen id is no longer in the list, the name falls back to empty, but the dialog
        // still shows and revokes by id.
        val name = devices.firstOrNull { it.id == revokeId }?.deviceName.orEmpty()
        AlertDialog(
            onDismissRequest = { revokeDeviceId.value = null },
            title = { Text("下线设备") },
            text = { Text("确定让 $name 下线吗？该设备需要重新登录。") },
            confirmButton = {
                TextButton(onClick = {
                    revokeDeviceId.value = null
                    viewModel.revokeAccountDevice(revokeId)
                }) { Text("下线") }
            },
            dismissButton = { TextButton(onClick = { revokeDeviceId.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Deletion is confirmed by a code sent to the account's phone.
 */
@Composable
internal fun AccountDeleteScreen(state: EchoTimeUiState, viewModel: EchoTimeViewModel, onBack: () -> Unit) {
    // Unlike the phone page, nothing typed is sent with the code request: the code goes to the
    // account's own phone, shown masked in the warning.
    CloseWhenLoggedOut(state, onBack)
    var code by rememberSaveable { mutableStateOf("") }
    val smsText = AccountServerRules.smsRequestButtonText(
        isRequesting = state.accountDeleteSmsRequesting,
        cooldownSeconds = state.accountDeleteSmsCooldownSeconds,
        hasRequested = state.accountDeleteSmsCodeRequested,
    )
    AccountPage("注销账号", onBack) {
        Text("注销后账号及其登录设备、资料将被删除且无法恢复。验证码将发送到 ${state.accountPhoneMasked.orEmpty()}。")
        AccessibleTextButton(
            text = smsText,
            contentDescription = smsText,
            enabled = AccountServerRules.isSmsRequestButtonEnabled(state.accountDeleteSmsRequesting, state.accountDeleteSmsCooldownSeconds),
            onClick = { viewModel.requestAccountDeleteSms() },
            tone = AccessibleButtonTone.Secondary,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("验证码") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        // deleteAccount gets only the code and no onBack. This page closes through
        // CloseWhenLoggedOut once accountUserId becomes null.
        AccessibleTextButton(
            text = "确认注销",
            contentDescription = "确认注销",
            enabled = !state.accountDeleting,
            onClick = { viewModel.deleteAccount(code) },
            tone = AccessibleButtonTone.Danger,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
