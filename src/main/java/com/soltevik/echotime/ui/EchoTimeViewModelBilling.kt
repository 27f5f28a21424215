package com.soltevik.echotime.ui

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.data.account.AccountApiErrorRules
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.billing.AndroidBillingPaymentLauncher
import com.soltevik.echotime.data.billing.BillingProduct
import com.soltevik.echotime.data.billing.BillingRechargeOrder
import com.soltevik.echotime.domain.rules.BillingAccountErrorAction
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope
import com.soltevik.echotime.domain.rules.BillingAccountRules
import com.soltevik.echotime.domain.rules.BillingRules
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Billing in the view model: the wallet, the purchase of a storefront offer, the payment SDK and
// the reconciliation of orders with the server. Every operation carries the account scope it was
// started under and drops its results once another account (or a new login) is current.

/**
 * The scope of the logged-in account, or null when no one is logged in.
 */
internal fun EchoTimeViewModel.currentBillingScope(): BillingAccountOperationScope? {
    val current = _state.value
    val userId = current.accountUserId ?: return null
    val deviceId = current.accountDeviceId ?: return null
    return BillingAccountOperationScope(userId, deviceId, billingAccountGeneration)
}

internal fun EchoTimeViewModel.isCurrentBillingAccount(scope: BillingAccountOperationScope): Boolean =
    isCurrentBillingAccount(scope, _state.value)

private fun EchoTimeViewModel.isCurrentBillingAccount(
    scope: BillingAccountOperationScope,
    current: EchoTimeUiState,
): Boolean = BillingAccountRules.isCurrent(
    scope,
    current.accountUserId,
    current.accountDeviceId,
    billingAccountGeneration,
)

/**
 * Applies transform only while the scope's account is still the current one.
 */
internal fun EchoTimeViewModel.updateBillingState(
    accountScope: BillingAccountOperationScope,
    transform: (EchoTimeUiState) -> EchoTimeUiState,
) {
    _state.update { if (isCurrentBillingAccount(accountScope, it)) transform(it) else it }
}

/**
 * A message of another account is dropped; after a logout (no account at all) it still shows,
 * so the user learns why the session ended.
 */
internal fun EchoTimeViewModel.postBillingMessage(scope: BillingAccountOperationScope, message: String) {
    if (_state.value.accountUserId == null || isCurrentBillingAccount(scope)) postMessage(message)
}

/**
 * True when the caller must not handle the error further: the operation is no longer current, or
 * the error ended the session (the account state is then cleared here).
 */
internal fun EchoTimeViewModel.shouldStopBillingErrorHandling(
    scope: BillingAccountOperationScope,
    error: AccountApiException,
): Boolean {
    val current = _state.value
    return when (
        BillingAccountRules.errorAction(
            expected = scope,
            currentUserId = current.accountUserId,
            currentDeviceId = current.accountDeviceId,
            currentGeneration = billingAccountGeneration,
            sessionTransitionInProgress = false,
            accountSessionChanged = error.errorCode == "account_session_changed",
            shouldClearLocalSession = AccountApiErrorRules.shouldClearLocalSession(error),
        )
    ) {
        BillingAccountErrorAction.Ignore -> true
        BillingAccountErrorAction.ClearLocalSession -> {
            clearAccountState()
            postMessage(error.userMessage)
            true
        }
        BillingAccountErrorAction.ShowError -> false
    }
}

/**
 * Every change of the logged-in account starts a new generation: work of the old one is dropped
 * and its billing state forgotten.
 */
internal suspend fun EchoTimeViewModel.watchBillingAccount() {
    _state.map { it.accountUserId to it.accountDeviceId }.distinctUntilChanged().collect {
        billingAccountGeneration += 1
        billingRefreshJob?.cancel()
        automaticPaymentJob?.cancel()
        _state.update {
            it.copy(
                billingLoading = false,
                billingProducts = emptyList(),
                billingWallet = null,
                billingLedger = emptyList(),
                billingEntitlements = emptyList(),
                billingBenefits = null,
                billingCreatingOfferId = null,
                billingSyncingOrderId = null,
                billingError = null,
                billingMessage = null,
                billingOrder = null,
                billingPaymentRequest = null,
            )
        }
    }
}

/**
 * Reloads the catalog, wallet, ledger, entitlements and benefits, then settles the orders the
 * recovery store still holds. Without force, a refresh already running is left to finish, and
 * reads the account once more if it was asked meanwhile (an order settled after its reads).
 */
fun EchoTimeViewModel.refreshBilling(force: Boolean) {
    val scope = currentBillingScope() ?: return
    if (!force && billingRefreshJob?.isActive == true) {
        billingRefreshAgain = true
        return
    }
    billingRefreshJob?.cancel()
    billingRefreshJob = viewModelScope.launch {
        var recovered = false
        do {
            billingRefreshAgain = false
            updateBillingState(scope) { it.copy(billingLoading = true) }
            try {
                val catalog = billingRepository.catalog(scope.userId, scope.deviceId)
                val wallet = billingRepository.wallet(scope.userId, scope.deviceId)
                val ledger = billingRepository.ledger(expectedUserId = scope.userId, expectedDeviceId = scope.deviceId)
                val entitlements = billingRepository.entitlements(scope.userId, scope.deviceId)
                val benefits = billingRepository.benefits(scope.userId, scope.deviceId)
                updateBillingState(scope) {
                    it.copy(
                        billingLoading = false,
                        billingProducts = catalog.items,
                        billingWallet = wallet,
                        billingLedger = ledger.items,
                        billingEntitlements = entitlements.items,
                        billingBenefits = benefits,
                    )
                }
            } catch (error: AccountApiException) {
                updateBillingState(scope) { it.copy(billingLoading = false) }
                if (!shouldStopBillingErrorHandling(scope, error)) {
                    updateBillingState(scope) { it.copy(billingError = error.userMessage) }
                }
                return@launch
            }
            if (!recovered) {
                recovered = true
                recoverBillingPurchases(scope)
            }
        } while (billingRefreshAgain)
    }
}

/**
 * The orders this device left unfinished, also in an earlier run: a cancel intent is checked
 * again, a payment whose result is unknown is polled, and an order still waiting for its payment
 * is shown so it can be checked or cancelled.
 */
private suspend fun EchoTimeViewModel.recoverBillingPurchases(scope: BillingAccountOperationScope) {
    val recovered = try {
        billingRepository.recoveredPurchases(scope.userId, scope.deviceId)
    } catch (error: AccountApiException) {
        if (!shouldStopBillingErrorHandling(scope, error)) {
            updateBillingState(scope) { it.copy(billingError = error.userMessage) }
        }
        return
    }
    var paymentUnknown = false
    for (purchase in recovered) {
        val orderId = purchase.orderId ?: continue
        when {
            BillingRules.isCancelPendingRecovery(purchase.stage) ->
                reconcilePendingBillingCancellation(false, orderId, null, scope)
            BillingRules.mustOnlyQueryOriginalOrder(purchase.stage) -> paymentUnknown = true
            else -> purchase.order?.let { order ->
                updateBillingState(scope) { current ->
                    if (current.billingOrder != null) current
                    else current.copy(
                        billingOrder = order,
                        billingMessage = "有一笔订单尚未完成：${BillingRules.orderStatusText(order.status)}。",
                    )
                }
            }
        }
    }
    if (paymentUnknown) startAutomaticPaymentReconciliation()
}

/**
 * Creates an order for the product's offer of the provider and hands it to the screen, which
 * opens the payment SDK (launchBillingPayment).
 */
fun EchoTimeViewModel.purchaseBillingOffer(product: BillingProduct, provider: String) {
    val scope = currentBillingScope() ?: run { postMessage("请先登录。"); return }
    val current = _state.value
    if (BillingRules.paymentFlowInProgress(
            current.billingCreatingOfferId,
            current.billingSyncingOrderId,
            current.billingPaymentRequest != null,
        )
    ) return
    val offer = BillingRules.selectedAndroidOffer(product, provider)
        ?: run { postBillingMessage(scope, BillingRules.productAvailabilityText(product) ?: "暂不可购买"); return }
    val clientRequestId = "android-billing-${UUID.randomUUID()}"
    updateBillingState(scope) { it.copy(billingCreatingOfferId = offer.offerId, billingError = null) }
    viewModelScope.launch {
        try {
            val order = billingRepository.createOrder(
                offerId = offer.offerId,
                clientRequestId = clientRequestId,
                expectedCampaignId = product.campaign?.campaignId,
                expectedCampaignVersion = product.campaign?.version,
                expectedUserId = scope.userId,
                expectedDeviceId = scope.deviceId,
            )
            // The payment opens only for an order that is exactly what the catalog offered.
            val confirmed = BillingRules.matchesConfirmedCatalogOrder(order, clientRequestId, product, offer)
            updateBillingState(scope) {
                it.copy(
                    billingCreatingOfferId = null,
                    billingOrder = order,
                    billingError = if (confirmed) null else "服务端返回数据异常，请稍后重试。",
                    billingMessage = "订单状态：${BillingRules.orderStatusText(order.status)}。",
                    billingPaymentRequest = if (confirmed && BillingRules.isPaymentLaunchable(order.status)) {
                        BillingPaymentLaunchRequest(
                            id = ++billingPaymentRequestId,
                            order = order,
                            userId = scope.userId,
                            deviceId = scope.deviceId,
                            accountGeneration = scope.generation,
                        )
                    } else null,
                )
            }
        } catch (error: AccountApiException) {
            updateBillingState(scope) { it.copy(billingCreatingOfferId = null) }
            if (shouldStopBillingErrorHandling(scope, error)) return@launch
            updateBillingState(scope) { it.copy(billingError = error.userMessage) }
            postBillingMessage(scope, error.userMessage)
            // An already owned or pending product shows so in the catalog.
            refreshBilling(false)
        }
    }
}

/**
 * Opens the payment SDK for the request once, then reconciles the order with the server, whatever
 * the SDK reported.
 */
fun EchoTimeViewModel.launchBillingPayment(activity: Activity, request: BillingPaymentLaunchRequest) {
    val scope = BillingAccountOperationScope(request.userId, request.deviceId, request.accountGeneration)
    if (_state.value.billingPaymentRequest?.id != request.id || !isCurrentBillingAccount(scope)) return
    // Taken out of the state before the SDK opens, so a recomposition never launches it twice.
    updateBillingState(scope) { it.copy(billingPaymentRequest = null) }
    val orderId = request.order.orderId
    automaticPaymentJob?.cancel()
    viewModelScope.launch {
        updateBillingState(scope) { it.copy(billingSyncingOrderId = orderId) }
        try {
            val launched = try {
                billingRepository.markPaymentSdkLaunched(orderId, scope.userId, scope.deviceId)
            } catch (error: AccountApiException) {
                if (!shouldStopBillingErrorHandling(scope, error)) {
                    updateBillingState(scope) { it.copy(billingError = error.userMessage) }
                    postBillingMessage(scope, error.userMessage)
                }
                return@launch
            }
            if (launched) {
                val result = AndroidBillingPaymentLauncher.launch(activity, request.order)
                val memo = result.memo?.takeIf { it.isNotBlank() }
                    ?: if (result.cancelled) "已取消支付。" else "已返回听见时光，正在确认支付结果。"
                postBillingMessage(scope, memo)
            }
            // The SDK's answer is not trusted: the server tells what became of the order.
            ReconcileUnknownBillingPayment(this@launchBillingPayment, orderId, markUnknown = launched).invoke(scope)
        } finally {
            updateBillingState(scope) { it.copy(billingSyncingOrderId = null) }
        }
    }
}

/**
 * Asks the server again about the active order; the automatic polling pauses meanwhile and
 * resumes afterwards.
 */
fun EchoTimeViewModel.reconcileActiveBillingOrder() {
    val scope = currentBillingScope() ?: return
    val order = _state.value.billingOrder?.takeIf { BillingRules.isOrderPending(it.status) } ?: return
    if (_state.value.billingSyncingOrderId != null) return
    automaticPaymentJob?.cancel()
    updateBillingState(scope) { it.copy(billingSyncingOrderId = order.orderId) }
    viewModelScope.launch {
        try {
            ReconcileUnknownBillingPayment(this@reconcileActiveBillingOrder, order.orderId, markUnknown = true).invoke(scope)
        } finally {
            updateBillingState(scope) { it.copy(billingSyncingOrderId = null) }
        }
    }
}

/**
 * Cancels the active order: the cancel intent is stored first, so it is checked again after a
 * restart if the answer is lost.
 */
fun EchoTimeViewModel.cancelActiveBillingOrder() {
    val scope = currentBillingScope() ?: return
    val order = _state.value.billingOrder?.takeIf { BillingRules.isOrderPending(it.status) } ?: return
    if (_state.value.billingSyncingOrderId != null) return
    automaticPaymentJob?.cancel()
    updateBillingState(scope) { it.copy(billingSyncingOrderId = order.orderId, billingPaymentRequest = null) }
    viewModelScope.launch {
        try {
            reconcilePendingBillingCancellation(true, order.orderId, null, scope)
        } finally {
            updateBillingState(scope) { it.copy(billingSyncingOrderId = null) }
            startAutomaticPaymentReconciliation()
        }
    }
}

/**
 * A settled order (no longer pending) replaces the active one of the same id; a fulfilled one is
 * announced.
 */
internal fun EchoTimeViewModel.applySettledBillingOrder(
    order: BillingRechargeOrder,
    scope: BillingAccountOperationScope,
) {
    updateBillingState(scope) { current ->
        current.copy(
            billingOrder = if (current.billingOrder?.orderId == order.orderId) order else current.billingOrder,
            billingPaymentRequest = current.billingPaymentRequest?.takeIf { it.order.orderId != order.orderId },
        )
    }
    if (BillingRules.isRechargeFulfilled(order.status)) {
        postBillingMessage(scope, "${order.productDisplayName}已到账。")
    }
}

/**
 * Polls the orders whose payment result is unknown (from the recovery store, so also those of an
 * earlier run), backing off 1/2/5/10/30 s, until none is pending or an error may not be retried.
 * Does nothing while a poll is already running.
 */
internal fun EchoTimeViewModel.startAutomaticPaymentReconciliation() {
    if (automaticPaymentJob?.isActive == true) return
    val scope = currentBillingScope() ?: return
    automaticPaymentJob = viewModelScope.launch {
        var attempt = 0
        while (isCurrentBillingAccount(scope)) {
            delay(BillingRules.automaticPaymentRetryDelayMillis(attempt++))
            var retry = false
            try {
                val orders = BillingRules.automaticPaymentOrders(
                    billingRepository.recoveredPurchases(scope.userId, scope.deviceId)
                        .filter { it.stage.trim().uppercase() in setOf("SDK_LAUNCHED", "PAYMENT_UNKNOWN") }
                        .mapNotNull { it.order }
                )
                for (pending in orders) {
                    val order = billingRepository.reconcilePaymentUnknown(pending.orderId, scope.userId, scope.deviceId)
                    if (BillingRules.isOrderPending(order.status)) {
                        retry = true
                        continue
                    }
                    applySettledBillingOrder(order, scope)
                    updateBillingState(scope) { current ->
                        if (current.billingOrder?.orderId != order.orderId) current
                        else current.copy(
                            billingError = null,
                            billingMessage = "订单状态：${BillingRules.orderStatusText(order.status)}。",
                        )
                    }
                    refreshBilling(false)
                }
            } catch (error: AccountApiException) {
                if (shouldStopBillingErrorHandling(scope, error)) return@launch
                retry = BillingRules.canRetryAutomaticPayment(error.statusCode, error.errorCode)
                if (!retry) postBillingMessage(scope, error.userMessage)
            }
            if (!retry) break
        }
    }
}
