/*
 * Registers one navigation destination per BillingStorefront value and the 我的 buttons that lead to
 * them, both built from the same route strings. BillingStorefrontScreen reads EchoTimeUiState and
 * sends every action through EchoTimeViewModel. It refreshes billing while an account is present
 * and leaves once the account is gone. Whenever the view model publishes a new payment request,
 * the screen launches it against the current activity. The screen stacks the wallet panel and the
 * product cards filtered to the storefront's product type, then adds either the ledger or the
 * benefits section.
 */
package com.soltevik.echotime.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.soltevik.echotime.data.billing.BillingProduct
import com.soltevik.echotime.domain.rules.BillingRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EchoPlainListCard
import com.soltevik.echotime.ui.components.HeaderRow
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// The storefronts reached from 我的: 时光点充值 ("billing/recharge", with the wallet's ledger) and
// 权益中心 ("billing/benefits", with the benefits and entitlements). Both show the wallet panel
// with the active order on top.

private val ledgerTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日 H点mm分")

/**
 * Both billingRoutes and MineBillingEntries use these strings, so a button always reaches a
 * registered destination; the when has no else branch, so a new storefront value will not compile
 * until it gets a route.
 */
internal val BillingStorefront.route: String
    get() = when (this) {
        BillingStorefront.TimePoints -> "billing/recharge"
        BillingStorefront.Entitlements -> "billing/benefits"
    }

/**
 * Each registered destination gets an onBack that pops the back stack, which is also how the
 * screen leaves itself when the account disappears.
 */
internal fun NavGraphBuilder.billingRoutes(
    navController: NavController,
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
) {
    BillingStorefront.entries.forEach { storefront ->
        composable(storefront.route) {
            BillingStorefrontScreen(state, viewModel, storefront, onBack = { navController.popBackStack() })
        }
    }
}

/**
 * The storefront entries of 我的; the billing server needs an account, so they show once logged in.
 */
@Composable
internal fun MineBillingEntries(state: EchoTimeUiState, onNavigate: (String) -> Unit) {
    // Returning before anything is emitted means a logged-out user sees none of the storefront
    // buttons.
    if (state.accountUserId == null) return
    BillingStorefront.entries.forEach { storefront ->
        AccessibleTextButton(
            text = storefront.title,
            contentDescription = storefront.title,
            onClick = { onNavigate(storefront.route) },
            tone = AccessibleButtonTone.Secondary,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun BillingStorefrontScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    storefront: BillingStorefront,
    onBack: () -> Unit,
) {
    val activity = LocalActivity.current
    // Keyed on the account id, so this reruns only when the id changes: becoming null leaves the
    // screen, and any non-null id forces a billing refresh.
    LaunchedEffect(state.accountUserId) {
        if (state.accountUserId == null) onBack() else viewModel.refreshBilling(true)
    }
    val request = state.billingPaymentRequest
    // Keyed on the request id, so each new request is launched once and later recompositions with
    // the same id do not launch it again; without an activity nothing is launched.
    LaunchedEffect(request?.id) {
        if (request != null && activity != null) viewModel.launchBillingPayment(activity, request)
    }
    WindowAccessibilityTitle(storefront.title)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HeaderRow(storefront.title) { TextButton(onClick = onBack) { Text("返回") } }
        BillingWalletPanel(state, viewModel)
        // Types are trimmed and compared ignoring case, so a product typed " abc " is listed by a
        // storefront whose type is "ABC".
        val products = state.billingProducts.filter { it.productType.trim().equals(storefront.productType, ignoreCase = true) }
        // An empty filtered list reads as loading or as no products, depending on billingLoading.
        if (products.isEmpty()) Text(if (state.billingLoading) "正在读取商品…" else "暂无可购买的商品")
        products.forEach { BillingProductCard(state, viewModel, it) }
        when (storefront) {
            BillingStorefront.TimePoints -> BillingLedgerSection(state)
            BillingStorefront.Entitlements -> BillingBenefitsSection(state)
        }
    }
}

/**
 * The balance, the level and the active order with its check and cancel actions.
 */
@Composable
private fun BillingWalletPanel(state: EchoTimeUiState, viewModel: EchoTimeViewModel) {
    EchoPlainListCard {
        val wallet = state.billingWallet
        // With no wallet and no load in progress, the panel shows no balance text at all, only any
        // error, message or order below.
        if (wallet != null) {
            Text(
                BillingRules.walletBalanceText(wallet.balanceName, wallet.totalTimePointsBalance),
                style = MaterialTheme.typography.titleMedium,
            )
            Text("可用：${wallet.availableTotalPoints}（付费 ${wallet.availablePaidPoints}，赠送 ${wallet.availableBonusPoints}）")
            Text("${wallet.growthValueName}：${wallet.growthValue}，等级：${wallet.growth.displayName}")
            val next = wallet.growth.nextLevel
            val toNext = wallet.growth.timeValueToNext
            // Both values must be present; when either is null, as at a level with nothing above
            // it, the line is left out.
            if (next != null && toNext != null) Text("距${next.displayName}还差 $toNext")
        } else if (state.billingLoading) {
            Text("正在读取余额…")
        }
        state.billingError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
        state.billingMessage?.let {
            Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
        // Returning from the card lambda skips the order line and its buttons when there is no
        // active order, while the error and message above are still shown.
        val order = state.billingOrder ?: return@EchoPlainListCard
        Text(
            "订单：${order.productDisplayName}，${BillingRules.amountText(order.currency, order.amountCents)}，" +
                "${BillingRules.providerDisplayName(order.provider)}，${BillingRules.orderStatusText(order.status)}",
        )
        if (BillingRules.isOrderPending(order.status)) {
            // Both order buttons are disabled while an order is being synced or a payment request
            // is waiting to be launched, so the two flows never overlap.
            val idle = state.billingSyncingOrderId == null && state.billingPaymentRequest == null
            AccessibleTextButton(
                text = "核对支付结果",
                contentDescription = "核对支付结果",
                enabled = idle,
                onClick = { viewModel.reconcileActiveBillingOrder() },
                tone = AccessibleButtonTone.Secondary,
                modifier = Modifier.fillMaxWidth(),
            )
            AccessibleTextButton(
                text = "取消订单",
                contentDescription = "取消订单",
                enabled = idle,
                onClick = remember(viewModel) { BillingWalletPanelCancelAction(viewModel) },
                tone = AccessibleButtonTone.Danger,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun BillingProductCard(state: EchoTimeUiState, viewModel: EchoTimeViewModel, product: BillingProduct) {
    EchoPlainListCard {
        Text(product.displayName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
        // When an enhanced summary is available, it replaces the grant and guaranteed-benefit
        // lines; the campaign lines below are still added either way.
        val summary = BillingRules.enhancedPackageSummary(product, state.billingBenefits?.imageAi?.levelQuota)
        if (summary != null) {
            summary.forEach { Text(it) }
        } else {
            product.grants.filter { BillingRules.isUserVisibleGrantType(it.type) }
                .forEach { Text(BillingRules.catalogGrantDetailText(it, "PRODUCT")) }
            product.guaranteedBenefits.forEach { Text(BillingRules.guaranteedBenefitText(it)) }
        }
        product.campaign?.let { campaign ->
            Text(BillingRules.campaignDetailText(campaign.displayName))
            campaign.grants.filter { BillingRules.isUserVisibleGrantType(it.type) }
                .forEach { Text(BillingRules.catalogGrantDetailText(it, "CAMPAIGN")) }
        }
        BillingRules.productAvailabilityText(product)?.let { Text(it) }
        // This is computed once per card, so any payment flow already in progress disables every
        // offer button, just as an unavailable product does.
        val busy = BillingRules.paymentFlowInProgress(
            state.billingCreatingOfferId,
            state.billingSyncingOrderId,
            state.billingPaymentRequest != null,
        )
        // Only offers that androidPayableOffers keeps get a button; a product with none shows its
        // details but cannot be bought here.
        BillingRules.androidPayableOffers(product.offers).forEach { offer ->
            val label = BillingRules.paymentButtonText(offer.provider, offer.currency, offer.amountCents)
            AccessibleTextButton(
                text = label,
                contentDescription = "${product.displayName}，$label",
                enabled = product.available && !busy,
                onClick = { viewModel.purchaseBillingOffer(product, offer.provider) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * 时光点明细: the newest entries of the wallet's ledger.
 */
@Composable
private fun BillingLedgerSection(state: EchoTimeUiState) {
    Text("时光点明细", style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
    if (state.billingLedger.isEmpty()) Text("暂无时光点明细")
    state.billingLedger.forEach { item ->
        val delta = item.paidPointsDelta + item.bonusPointsDelta
        // createdAt is read as epoch milliseconds and formatted in the device's current time zone.
        val time = ledgerTimeFormatter.format(Instant.ofEpochMilli(item.createdAt).atZone(ZoneId.systemDefault()))
        EchoPlainListCard {
            Text("${item.reason}：${if (delta > 0) "+" else ""}$delta 时光点")
            // The balance shown is the paid and bonus balances after the entry, added together.
            Text("余额 ${item.paidBalanceAfter + item.bonusBalanceAfter}，$time")
        }
    }
}

/**
 * 我的权益: the level, this period's image AI quota and the entitlements owned.
 */
@Composable
private fun BillingBenefitsSection(state: EchoTimeUiState) {
    Text("我的权益", style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
    // Without benefits data the level and quota card is skipped, but the entitlement list below is
    // still shown.
    state.billingBenefits?.let { benefits ->
        EchoPlainListCard {
            Text("等级：${benefits.levelName}")
            Text("本月图片识别：剩余 ${benefits.imageAi.remainingUnits} 次，共 ${benefits.imageAi.totalQuota} 次")
        }
    }
    if (state.billingEntitlements.isEmpty()) Text("暂无已开通的权益包")
    state.billingEntitlements.forEach { entitlement ->
        EchoPlainListCard {
            Text(entitlement.displayName)
            Text("每月 ${entitlement.guaranteedImageAiMonthlyQuota} 次图片识别")
        }
    }
}
