/*
 * Wraps the billing backend behind an authenticated account session and keeps a per-user local
 * recovery record for each recharge order, keyed by clientRequestId. The record moves through the
 * stages CREATING, ORDER_READY, SDK_LAUNCHED, PAYMENT_UNKNOWN and CANCEL_PENDING, and it is
 * cleared when the backend reports a terminal status. A create call saves a CREATING record before
 * it contacts the backend, so a lost response can later be found by request id in
 * recoveredPurchases. Backend replies are checked against the stored request snapshot, and any
 * mismatch throws invalidBillingResponse. Each read-then-write of a record happens inside one
 * withBillingRecoveryLock block, and all work runs on Dispatchers.IO.
 */
package com.soltevik.echotime.data.billing

import android.content.Context

import com.soltevik.echotime.data.account.AccountApiClient
import com.soltevik.echotime.data.account.AccountApiErrorRules
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountSession
import com.soltevik.echotime.data.account.AccountSessionRefreshCoordinator
import com.soltevik.echotime.data.account.AccountSessionRefreshRules
import com.soltevik.echotime.data.account.AccountSessionStore
import com.soltevik.echotime.data.account.accountSessionChanged
import com.soltevik.echotime.domain.rules.BillingCancelPendingAction
import com.soltevik.echotime.domain.rules.BillingRules

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Default arguments build the API clients and both stores, with the stores created from the given
 * context; each can be replaced by passing an argument. Every public call takes optional
 * expectedUserId and expectedDeviceId, and the call fails with accountSessionChanged if the
 * session no longer matches them.
 */
class BillingRepository(
    context: Context,
    private val api: BillingApiClient = BillingApiClient(),
    private val accountApi: AccountApiClient = AccountApiClient(),
    private val sessionStore: AccountSessionStore = AccountSessionStore(context),
    private val recoveryStore: BillingRecoveryStore = BillingRecoveryStore(context)
) {
    /**
     * Fetches the offer catalog for the fixed placement "android" and "official_apk", the same
     * placement that createOrder and pendingOrders send.
     */
    suspend fun catalog(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingProductList = withContext(Dispatchers.IO) {
        // authenticatedRequest supplies a session that may have been refreshed, and it checks
        // identity again before the block runs.
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            api.catalog(session.accessToken, "android", "official_apk")
        }
    }

    /**
     * Same result as catalog; it only forwards its arguments.
     */
    suspend fun products(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingProductList = catalog(expectedUserId, expectedDeviceId)

    /**
     * Read-only query with no effect on recovery records.
     */
    suspend fun wallet(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingWallet = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            api.wallet(session.accessToken)
        }
    }

    /**
     * limit and offset are passed to the API unchanged; the defaults are 50 and 0.
     */
    suspend fun ledger(
        limit: Int = 50,
        offset: Int = 0,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingLedgerList = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            api.ledger(session.accessToken, limit = limit, offset = offset)
        }
    }

    /**
     * Read-only query with no effect on recovery records.
     */
    suspend fun entitlements(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingEntitlementList = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            api.entitlements(session.accessToken)
        }
    }

    /**
     * Read-only query with no effect on recovery records.
     */
    suspend fun benefits(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingBenefits = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            api.benefits(session.accessToken)
        }
    }

    /**
     * Runs in two phases. First it persists a CREATING record and calls the backend. Then, under
     * the recovery lock, it reloads the record and either clears it for a terminal order or
     * promotes it to ORDER_READY.
     */
    suspend fun createOrder(
        offerId: String,
        clientRequestId: String,
        expectedCampaignId: String? = null,
        expectedCampaignVersion: Int? = null,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val orderRequest = BillingOrderRequest(
                offerId,
                "android",
                "official_apk",
                clientRequestId,
                expectedCampaignId,
                expectedCampaignVersion
            )
            // The record is written before the network call, with orderId null because none exists
            // yet. If the process dies after the backend creates the order, recoveredPurchases can
            // still find it by clientRequestId. If this save fails, the call throws before any
            // order is requested.
            saveRecoveryOrThrow(
                BillingRecoveryRecord(
                    userId = session.userId,
                    orderId = null,
                    request = orderRequest,
                    paymentType = null,
                    updatedAt = System.currentTimeMillis(),
                    stage = "CREATING"
                )
            )
            // On an error code that means the order was definitely not created, the CREATING
            // record is cleared. On any other error the record stays for recovery.
            val order = createOrderWithRecoveryBoundary(session, orderRequest)
            // The timestamp is taken after the backend replies, so ORDER_READY times reflect when
            // the order became available.
            val updatedAt = System.currentTimeMillis()
            withBillingRecoveryLock {
                // The record may have been cleared while the request was in flight, for example by
                // a terminal-status clear elsewhere. In that case the call throws
                // completedBillingRecovery even though the backend returned an order.
                val current = recoveryStore.loadAll(session.userId)
                    .find { it.request.clientRequestId == orderRequest.clientRequestId }
                    ?: throw completedBillingRecovery()
                // Uses equals on the stored request, so any field that changed since the CREATING
                // save, such as a campaign version, counts as a mismatch.
                if (current.request != orderRequest) {
                    throw invalidBillingResponse()
                }
                // Terminal orders leave no record. Otherwise orderReadyAt keeps its first value,
                // and paymentType falls back to the stored one when the order carries no payment.
                if (isTerminalOrder(order)) {
                    recoveryStore.clear(session.userId, order.orderId, order.clientRequestId)
                } else {
                    saveRecoveryOrThrow(
                        current.copy(
                            orderId = order.orderId,
                            paymentType = order.payment?.type ?: current.paymentType,
                            updatedAt = updatedAt,
                            stage = "ORDER_READY",
                            orderReadyAt = current.orderReadyAt ?: updatedAt
                        )
                    )
                }
            }
            order
        }
    }

    /**
     * Replays a stored order request with the same clientRequestId, so the backend can return the
     * original order instead of creating another.
     */
    suspend fun retryOrder(
        request: BillingOrderRequest,
        frozenOrder: BillingRechargeOrder? = null,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            if (!BillingRules.isAndroidOrderRequestPlacement(request)) {
                throw AccountApiException(
                    "这笔订单必须回到原平台或渠道继续处理。",
                    409,
                    "billing_order_placement_mismatch"
                )
            }
            // A frozenOrder, when given, must match the request before anything is sent.
            if (frozenOrder != null && !BillingRules.matchesOrderRequestSnapshot(request, frozenOrder)) {
                throw invalidBillingResponse()
            }
            // Null when no local record existed before this retry.
            val existing = withBillingRecoveryLock {
                // An existing record must hold the identical request. Its stage must also pass
                // canReplayOriginalOrder; otherwise the call fails with 409 and
                // billing_recovery_query_only, and no create request is sent.
                recoveryStore.loadAll(session.userId)
                    .find { it.request.clientRequestId == request.clientRequestId }
                    ?.also { current ->
                        if (current.request != request) throw invalidBillingResponse()
                        if (!BillingRules.canReplayOriginalOrder(current.stage)) {
                            throw AccountApiException(
                                "原订单已进入支付或取消核对阶段，本机只会查询原单，不会重新调起支付。",
                                409,
                                "billing_recovery_query_only"
                            )
                        }
                    }
                    ?: run {
                        // With no local record, a fresh CREATING record is saved first, as in
                        // createOrder, so the replay is recoverable too.
                        saveRecoveryOrThrow(
                            BillingRecoveryRecord(
                                userId = session.userId,
                                orderId = null,
                                request = request,
                                paymentType = null,
                                updatedAt = System.currentTimeMillis(),
                                stage = "CREATING"
                            )
                        )
                        // null marks that no record existed before this retry, and the
                        // orderReadyAt fallback below depends on it.
                        null
                    }
            }
            // The reply is checked twice: once against the request snapshot, and once against
            // frozenOrder's pending snapshot when one was given.
            val order = createOrderWithRecoveryBoundary(session, request)
            if (!BillingRules.matchesOrderRequestSnapshot(request, order)) {
                throw invalidBillingResponse()
            }
            if (frozenOrder != null && !BillingRules.matchesPendingOrderSnapshot(order, frozenOrder)) {
                throw invalidBillingResponse()
            }
            val updatedAt = System.currentTimeMillis()
            // Same second phase as in createOrder. The record is reloaded under the lock because
            // it may have changed during the network call.
            withBillingRecoveryLock {
                val current = recoveryStore.loadAll(session.userId)
                    .find { it.request.clientRequestId == request.clientRequestId }
                    ?: throw completedBillingRecovery()
                if (current.request != request) {
                    throw invalidBillingResponse()
                }
                if (isTerminalOrder(order)) {
                    recoveryStore.clear(session.userId, order.orderId, order.clientRequestId)
                } else {
                    // orderReadyAt is taken from the reloaded record, then from the record seen
                    // before the call, then from now. For example, if current has null and
                    // existing has 1000, the value is 1000; if both are null, it is updatedAt.
                    saveRecoveryOrThrow(
                        current.copy(
                            orderId = order.orderId,
                            paymentType = order.payment?.type ?: current.paymentType,
                            updatedAt = updatedAt,
                            stage = "ORDER_READY",
                            orderReadyAt = current.orderReadyAt
                                ?: existing?.orderReadyAt
                                ?: updatedAt
                        )
                    )
                }
            }
            order
        }
    }

    /**
     * Queries one order by id and clears its recovery record when the status is terminal. For
     * other statuses the stage is left unchanged.
     */
    suspend fun order(
        orderId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder = withContext(Dispatchers.IO) {
        // The response must pass isOrderQueryConsistent for the requested id before it touches
        // local state.
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val order = api.order(session.accessToken, orderId)
            if (!BillingRules.isOrderQueryConsistent(orderId, order)) {
                throw invalidBillingResponse()
            }
            clearRecoveryIfTerminal(session.userId, order)
            order
        }
    }

    /**
     * Lists server-side pending orders for this placement, optionally filtered by productCode.
     */
    suspend fun pendingOrders(
        productCode: String? = null,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingPendingOrderList = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val pending = api.pendingOrders(session.accessToken, "android", "official_apk", productCode)
            // The whole list is rejected if two items share an orderId or a clientRequestId, or if
            // any item fails isValidPendingOrder. For example, two items with orderId "A" give a
            // distinct size of 1 against 2, so the call throws. An empty list passes.
            if (pending.items.distinctBy { it.order.orderId }.size != pending.items.size ||
                pending.items.distinctBy { it.order.clientRequestId }.size != pending.items.size ||
                pending.items.any { item -> !BillingRules.isValidPendingOrder(item) }
            ) {
                throw invalidBillingResponse()
            }
            pending
        }
    }

    /**
     * Asks the backend to cancel and clears the local record only when the returned status is
     * terminal.
     */
    suspend fun cancelOrder(
        orderId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val order = api.cancelOrder(session.accessToken, orderId)
            if (!BillingRules.isCanceledOrderConsistent(orderId, order)) {
                throw invalidBillingResponse()
            }
            clearRecoveryIfTerminal(session.userId, order)
            order
        }
    }

    /**
     * Persists the local SDK-entry boundary. Returns false when the current stage does not allow
     * the transition.
     */
    suspend fun markPaymentSdkLaunched(
        orderId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // Uses authenticatedSession rather than authenticatedRequest because no backend call
        // follows, though the session may still be refreshed.
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        withBillingRecoveryLock {
            // Lookup is by orderId, so a record still in CREATING (orderId null) is not found and
            // the call throws missingBillingRecovery rather than returning false.
            val record = recoveryStore.loadAll(session.userId)
                .find { it.orderId == orderId }
                ?: throw missingBillingRecovery()
            // A stage that canTransitionToSdkLaunched rejects leaves the record untouched and
            // returns false.
            if (!BillingRules.canTransitionToSdkLaunched(record.stage)) {
                return@withBillingRecoveryLock false
            }
            saveRecoveryOrThrow(
                record.copy(
                    updatedAt = System.currentTimeMillis(),
                    stage = "SDK_LAUNCHED"
                )
            )
            // true only after the SDK_LAUNCHED stage was persisted; a failed save throws instead.
            true
        }
    }

    /**
     * Overwrites the stage of the record with this orderId. No transition rule is checked here,
     * unlike markPaymentSdkLaunched.
     */
    suspend fun markPaymentUnknown(
        orderId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ) = updateRecoveryStage(orderId, "PAYMENT_UNKNOWN", expectedUserId, expectedDeviceId)

    /** Marks the local recovery record of the order as CANCEL_PENDING. */
    suspend fun markCancelPending(
        orderId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ) = updateRecoveryStage(orderId, "CANCEL_PENDING", expectedUserId, expectedDeviceId)

    /**
     * Binds a server-side pending order to the local recovery record with the same request id
     * and marks it CANCEL_PENDING. Returns the adopted order id.
     */
    suspend fun adoptPendingOrderCancellation(
        pending: BillingPendingOrder,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): String = withContext(Dispatchers.IO) {
        // The session is obtained before the lock is taken, so any refresh does not run inside it.
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        // A pending item without a retry request has no request id to bind to, and it is rejected.
        val requestId = pending.retryRequest?.clientRequestId
            ?: throw invalidBillingResponse()
        withBillingRecoveryLock {
            // The record is found by request id, not order id, because it may still lack an
            // orderId.
            val current = recoveryStore.loadAll(session.userId).find {
                it.request.clientRequestId == requestId
            } ?: throw invalidBillingResponse()
            // The current time is passed in, so the adoption rule can judge by record age; any
            // rejection throws.
            if (!BillingRules.canAdoptPendingOrderForCancellation(
                    current,
                    pending,
                    System.currentTimeMillis()
                )
            ) {
                throw invalidBillingResponse()
            }
            // Binds the server orderId to the record and sets CANCEL_PENDING. paymentType keeps
            // its stored value when the pending order has no payment.
            saveRecoveryOrThrow(
                current.copy(
                    orderId = pending.order.orderId,
                    paymentType = pending.order.payment?.type ?: current.paymentType,
                    updatedAt = System.currentTimeMillis(),
                    stage = "CANCEL_PENDING"
                )
            )
            // The returned id is the one later passed to reconcileCancelPending.
            pending.order.orderId
        }
    }

    /** Resolves a CANCEL_PENDING recovery record against the backend order state. */
    suspend fun reconcileCancelPending(
        orderId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder = withContext(Dispatchers.IO) {
        // Flow: load the record by orderId, require a cancel-pending stage, query the order, then
        // act on the status according to cancelPendingAction.
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val current = recoveryRecord(session.userId, orderId)
            if (!BillingRules.isCancelPendingRecovery(current.stage)) {
                throw invalidBillingResponse()
            }
            // queried is kept as the frozen reference, and every later sync or cancel reply must
            // match its facts.
            val queried = api.order(session.accessToken, orderId)
            if (!isRecoveredResponseConsistent(current, orderId, queried)) {
                throw invalidBillingResponse()
            }
            when (BillingRules.cancelPendingAction(queried.status)) {
                // Sync is tried first. Only when the sync error code passes
                // canCancelAfterSyncFailure is a cancel sent; other AccountApiExceptions propagate
                // unchanged.
                BillingCancelPendingAction.Cancel -> {
                    val order = try {
                        // Sync first; cancel only if the sync error allows it.
                        api.syncRechargeOrder(session.accessToken, orderId)
                    } catch (error: AccountApiException) {
                        if (!BillingRules.canCancelAfterSyncFailure(error.errorCode)) throw error
                        // The cancel reply must be a consistent cancel, must match the stored
                        // record and must keep the facts of queried.
                        val cancelled = api.cancelOrder(session.accessToken, orderId)
                        if (!BillingRules.isCanceledOrderConsistent(orderId, cancelled) ||
                            !isRecoveredResponseConsistent(current, orderId, cancelled) ||
                            !BillingRules.matchesFrozenOrderFacts(cancelled, queried)
                        ) {
                            throw invalidBillingResponse()
                        }
                        clearRecoveryIfTerminal(session.userId, cancelled)
                        // Returns the cancelled order from the whole request block, skipping the
                        // sync handling below.
                        return@authenticatedRequest cancelled
                    }
                    // A successful sync must still match the record and the frozen facts of
                    // queried.
                    if (!isRecoveredResponseConsistent(current, orderId, order) ||
                        !BillingRules.matchesFrozenOrderFacts(order, queried)
                    ) {
                        throw invalidBillingResponse()
                    }
                    // Terminal orders clear the record. A non-terminal PAID order moves to
                    // PAYMENT_UNKNOWN, and any other non-terminal status leaves it CANCEL_PENDING.
                    if (isTerminalOrder(order)) {
                        recoveryStore.clear(session.userId, order.orderId, order.clientRequestId)
                    } else {
                        // A paid order is tracked as PAYMENT_UNKNOWN instead of staying cancellable.
                        if (order.status.trim().uppercase(Locale.ROOT) in setOf("PAID", "FULFILLED")) {
                            updateRecoveryStageForUser(
                                session.userId,
                                orderId,
                                "PAYMENT_UNKNOWN"
                            )
                        }
                    }
                    order
                }
                // Syncs without cancelling. A non-terminal result moves the record to
                // PAYMENT_UNKNOWN so that reconcilePaymentUnknown takes over.
                BillingCancelPendingAction.Sync -> {
                    val synced = api.syncRechargeOrder(session.accessToken, orderId)
                    if (!isRecoveredResponseConsistent(current, orderId, synced) ||
                        !BillingRules.matchesFrozenOrderFacts(synced, queried)
                    ) {
                        throw invalidBillingResponse()
                    }
                    if (isTerminalOrder(synced)) {
                        recoveryStore.clear(session.userId, synced.orderId, synced.clientRequestId)
                    } else {
                        updateRecoveryStageForUser(
                            session.userId,
                            orderId,
                            "PAYMENT_UNKNOWN"
                        )
                    }
                    synced
                }
                // Clears the record on the queried state alone, without a further backend call.
                BillingCancelPendingAction.Clear -> {
                    recoveryStore.clear(session.userId, queried.orderId, queried.clientRequestId)
                    queried
                }
                // Returns the queried order and leaves the record as it is.
                BillingCancelPendingAction.Keep -> queried
            }
        }
    }

    /** Resolves an SDK_LAUNCHED or PAYMENT_UNKNOWN recovery record against the backend order state. */
    suspend fun reconcilePaymentUnknown(
        orderId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder = withContext(Dispatchers.IO) {
        // Only records in SDK_LAUNCHED or PAYMENT_UNKNOWN are accepted. The stage is trimmed and
        // upper-cased first, so "sdk_launched " also passes.
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val current = recoveryRecord(session.userId, orderId)
            if (current.stage.trim().uppercase(Locale.ROOT) !in setOf(
                    "SDK_LAUNCHED",
                    "PAYMENT_UNKNOWN"
                )
            ) {
                throw invalidBillingResponse()
            }
            // var because a sync reply may replace the queried order below.
            var order = api.order(session.accessToken, orderId)
            if (!isRecoveredResponseConsistent(current, orderId, order)) {
                throw invalidBillingResponse()
            }
            // When the rule asks for a sync, the synced order must keep the facts of the order
            // queried just before.
            if (BillingRules.shouldSyncPaymentUnknown(order.status)) {
                val synced = api.syncRechargeOrder(session.accessToken, orderId)
                if (!isRecoveredResponseConsistent(current, orderId, synced) ||
                    !BillingRules.matchesFrozenOrderFacts(synced, order)
                ) {
                    throw invalidBillingResponse()
                }
                order = synced
            }
            // A non-terminal result always ends in PAYMENT_UNKNOWN, so an SDK_LAUNCHED record is
            // moved forward even if nothing else changed.
            if (isTerminalOrder(order)) {
                recoveryStore.clear(session.userId, order.orderId, order.clientRequestId)
            } else {
                updateRecoveryStageForUser(session.userId, orderId, "PAYMENT_UNKNOWN")
            }
            order
        }
    }

    /**
     * Queries the backend for every locally persisted recovery record of this user and returns
     * the ones that are still unresolved. Records of terminal orders are cleared.
     */
    suspend fun recoveredPurchases(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): List<BillingRecoveredPurchase> = withContext(Dispatchers.IO) {
        // Loads the record list once and handles each record on its own, so an error on one record
        // normally drops or keeps only that entry.
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            recoveryStore.loadAll(session.userId).mapNotNull { current ->
                try {
                    // A record without an orderId is looked up by its clientRequestId, and the
                    // reply must match the stored request snapshot.
                    val order = if (current.orderId == null) {
                        api.orderByRequest(session.accessToken, current.request.clientRequestId)
                            .takeIf { BillingRules.matchesOrderRequestSnapshot(current.request, it) }
                            ?.also { order ->
                                val promoted = withBillingRecoveryLock {
                                    // The record is reloaded under the lock. If it was cleared in
                                    // the meantime, promoted becomes null and the entry is
                                    // skipped.
                                    val latest = recoveryStore.loadAll(session.userId)
                                        .find { it.request.clientRequestId == current.request.clientRequestId }
                                        ?: return@withBillingRecoveryLock null
                                    if (latest.request != current.request) throw invalidBillingResponse()
                                    // A found non-terminal order is moved straight to
                                    // PAYMENT_UNKNOWN with the backend orderId, so later calls can
                                    // address it by id. A terminal one clears the record.
                                    if (!isTerminalOrder(order)) {
                                        val submitted = latest.copy(
                                            orderId = order.orderId,
                                            updatedAt = System.currentTimeMillis(),
                                            stage = "PAYMENT_UNKNOWN"
                                        )
                                        saveRecoveryOrThrow(submitted)
                                        submitted
                                    } else {
                                        recoveryStore.clear(
                                            session.userId,
                                            order.orderId,
                                            order.clientRequestId
                                        )
                                        null
                                    }
                                }
                                // Returns from the mapNotNull lambda, so records found by request
                                // id skip the merge step below.
                                return@mapNotNull promoted?.let { it.asRecoveredPurchase(order) }
                            }
                            ?: throw invalidBillingResponse()
                    } else {
                        // Records with an orderId are queried directly and must be consistent with
                        // the stored record.
                        api.order(session.accessToken, current.orderId).takeIf { order ->
                            isRecoveredResponseConsistent(current, current.orderId, order)
                        } ?: throw invalidBillingResponse()
                    }
                    // Consistency is checked again against the reloaded record. A terminal order
                    // clears it, and a null from mergeRecoveredBillingRecord drops the entry
                    // without saving.
                    val latest = withBillingRecoveryLock {
                        val record = recoveryStore.loadAll(session.userId).find {
                            it.request.clientRequestId == current.request.clientRequestId
                        } ?: return@withBillingRecoveryLock null
                        if (!isRecoveredResponseConsistent(record, current.orderId, order)) {
                            throw invalidBillingResponse()
                        }
                        if (isTerminalOrder(order)) {
                            recoveryStore.clear(session.userId, order.orderId, order.clientRequestId)
                            return@withBillingRecoveryLock null
                        }
                        mergeRecoveredBillingRecord(
                            record,
                            order,
                            System.currentTimeMillis()
                        )?.also { updated -> saveRecoveryOrThrow(updated) }
                    }
                    latest?.let { it.asRecoveredPurchase(order) }
                } catch (error: AccountApiException) {
                    // Errors that call for a token refresh or a session clear are rethrown out of
                    // the whole call instead of being handled per record.
                    if (AccountApiErrorRules.shouldAttemptTokenRefresh(error) ||
                        AccountApiErrorRules.shouldClearLocalSession(error)
                    ) {
                        throw error
                    }
                    // A definite "order not found" answer clears the record; any other error keeps it.
                    if (error.statusCode == 404 &&
                        error.errorCode == "billing_order_not_found"
                    ) {
                        recoveryStore.clear(
                            session.userId,
                            current.orderId,
                            current.request.clientRequestId
                        )
                        null
                    } else {
                        // Any other error returns the reloaded record with a null order, so the
                        // caller still sees it as unresolved; a record cleared meanwhile yields
                        // nothing.
                        withBillingRecoveryLock {
                            recoveryStore.loadAll(session.userId).find {
                                it.request.clientRequestId == current.request.clientRequestId
                            }?.let { it.asRecoveredPurchase(null) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops entries whose order could not be fetched, so records that hit a non-fatal error are
     * left out here.
     */
    suspend fun recoveredOrders(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): List<BillingRechargeOrder> {
        return recoveredPurchases(expectedUserId, expectedDeviceId).mapNotNull { it.order }
    }

    /**
     * The first recovered order in store order, or null when none has an order.
     */
    suspend fun recoveredOrder(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder? {
        return recoveredOrders(expectedUserId, expectedDeviceId).firstOrNull()
    }

    /**
     * Same as createOrder with no campaign expectations, so campaign id and version are sent as
     * null.
     */
    suspend fun createRechargeOrder(
        offerId: String,
        clientRequestId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder = withContext(Dispatchers.IO) {
        createOrder(
            offerId = offerId,
            clientRequestId = clientRequestId,
            expectedUserId = expectedUserId,
            expectedDeviceId = expectedDeviceId
        )
    }

    /**
     * Same as order.
     */
    suspend fun rechargeOrder(
        orderId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder = withContext(Dispatchers.IO) {
        order(orderId, expectedUserId, expectedDeviceId)
    }

    /**
     * Asks the backend to sync the order, then applies the same id check and terminal clear as
     * order. Non-terminal results leave the stage unchanged.
     */
    suspend fun syncRechargeOrder(
        orderId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): BillingRechargeOrder = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val order = api.syncRechargeOrder(session.accessToken, orderId)
            if (!BillingRules.isOrderQueryConsistent(orderId, order)) {
                throw invalidBillingResponse()
            }
            clearRecoveryIfTerminal(session.userId, order)
            order
        }
    }

    /**
     * Clears by both orderId and clientRequestId taken from the order.
     */
    private fun clearRecoveryIfTerminal(userId: String, order: BillingRechargeOrder) {
        if (isTerminalOrder(order)) {
            recoveryStore.clear(userId, order.orderId, order.clientRequestId)
        }
    }

    /**
     * Resolves the session first, so a stage update made under an outdated identity fails with
     * accountSessionChanged.
     */
    private suspend fun updateRecoveryStage(
        orderId: String,
        stage: String,
        expectedUserId: String?,
        expectedDeviceId: String?
    ) = withContext(Dispatchers.IO) {
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        updateRecoveryStageForUser(session.userId, orderId, stage)
    }

    /**
     * Overwrites the stage whatever it was before. If no record has this orderId, recoveryRecord
     * throws missingBillingRecovery.
     */
    private fun updateRecoveryStageForUser(userId: String, orderId: String, stage: String) {
        withBillingRecoveryLock {
            val current = recoveryRecord(userId, orderId)
            saveRecoveryOrThrow(
                current.copy(
                    updatedAt = System.currentTimeMillis(),
                    stage = stage
                )
            )
        }
    }

    /**
     * Matches on orderId only, so records still in CREATING are never found here.
     */
    private fun recoveryRecord(userId: String, orderId: String): BillingRecoveryRecord =
        withBillingRecoveryLock { recoveryStore.loadAll(userId).find { it.orderId == orderId } }
            ?: throw missingBillingRecovery()

    /**
     * orderId may be null for records that never got an orderId; the order's own id then stands in.
     * The stored payment type lets BillingRules compare against the payment type already stored.
     */
    private fun isRecoveredResponseConsistent(
        current: BillingRecoveryRecord,
        orderId: String?,
        order: BillingRechargeOrder
    ): Boolean = BillingRules.isRecoveredOrderConsistent(
        requestedOrderId = orderId ?: order.orderId,
        expectedClientRequestId = current.request.clientRequestId,
        order = order,
        expectedPaymentType = current.paymentType
    ) && BillingRules.matchesOrderRequestSnapshot(current.request, order)

    /**
     * Status is trimmed and upper-cased first, so " closed " counts as terminal. PAID and every
     * status not listed count as non-terminal.
     */
    private fun isTerminalOrder(order: BillingRechargeOrder): Boolean {
        return when (order.status.trim().uppercase(Locale.ROOT)) {
            "FULFILLED", "CLOSED", "FAILED", "REFUNDED" -> true
            else -> false
        }
    }

    /**
     * Creates the order on the backend. An error code that definitely means "not created" clears
     * the local CREATING record; any other error leaves it in place so recovery can query the
     * order by its clientRequestId.
     */
    private fun createOrderWithRecoveryBoundary(
        session: AccountSession,
        request: BillingOrderRequest
    ): BillingRechargeOrder = try {
        // A reply whose identity does not match the request is rejected before any record is
        // promoted.
        api.createOrder(session.accessToken, request).also { order ->
            if (!BillingRules.isCreatedOrderIdentityConsistent(request, order)) {
                throw invalidBillingResponse()
            }
        }
    } catch (error: AccountApiException) {
        // Only codes in DefiniteOrderNotCreatedCodes clear the record, using a null orderId and
        // the request id.
        if (error.errorCode in DefiniteOrderNotCreatedCodes) {
            recoveryStore.clear(session.userId, orderId = null, request.clientRequestId)
        }
        // The error is always rethrown, whether or not the record was cleared.
        throw error
    }

    /**
     * A record rejected because it was already cleared becomes completedBillingRecovery. A storage
     * failure becomes an AccountApiException with a user-facing message and no status code.
     */
    private fun saveRecoveryOrThrow(record: BillingRecoveryRecord) {
        when (recoveryStore.save(record)) {
            BillingRecoveryWriteResult.Persisted -> Unit
            BillingRecoveryWriteResult.RejectedCleared -> throw completedBillingRecovery()
            BillingRecoveryWriteResult.Failed -> throw AccountApiException(
                "无法保存订单恢复信息，请释放存储空间后重试。"
            )
        }
    }

    /**
     * Used by calls that only change local state. A missing session fails with 401 and code
     * unauthorized.
     */
    private fun authenticatedSession(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): AccountSession {
        var session = sessionStore.load()
            ?: throw AccountApiException("请先登录。", statusCode = 401, errorCode = "unauthorized")
        // Identity is checked before refresh, so a stale session is not refreshed on the wrong
        // account, and checked again afterwards because the refreshed session may differ.
        requireExpectedIdentity(session, expectedUserId, expectedDeviceId)
        if (AccountSessionRefreshRules.shouldRefresh(session, System.currentTimeMillis())) {
            session = refreshAuthenticatedSession(session)
        }
        requireExpectedIdentity(session, expectedUserId, expectedDeviceId)
        return session
    }

    /**
     * Delegates loading, refreshing, saving and clearing of the session to
     * AccountSessionRefreshCoordinator, passing in this repository's store and API functions.
     */
    private fun <T> authenticatedRequest(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null,
        block: (AccountSession) -> T
    ): T = AccountSessionRefreshCoordinator.authenticatedRequest(
        missingSessionMessage = "请先登录。",
        loadCurrentSession = sessionStore::load,
        refreshSession = accountApi::refresh,
        saveSession = sessionStore::save,
        clearSession = sessionStore::clear,
        expectedUserId = expectedUserId,
        expectedDeviceId = expectedDeviceId
    ) { session ->
        requireExpectedIdentity(session, expectedUserId, expectedDeviceId)
        // The block runs only after the session handed over by the coordinator passes the identity
        // check.
        block(session)
    }

    /**
     * A null expectation skips that check. For example, expectedUserId "u1" against session userId
     * "u2" throws, while expectedUserId null accepts any user.
     */
    private fun requireExpectedIdentity(
        session: AccountSession,
        expectedUserId: String?,
        expectedDeviceId: String?
    ) {
        if ((expectedUserId != null && session.userId != expectedUserId) ||
            (expectedDeviceId != null && session.deviceId != expectedDeviceId)
        ) {
            throw accountSessionChanged()
        }
    }

    /**
     * Hands the requested session to the coordinator together with the same store and API
     * functions that authenticatedRequest uses.
     */
    private fun refreshAuthenticatedSession(session: AccountSession): AccountSession =
        AccountSessionRefreshCoordinator.refresh(
            requestedSession = session,
            missingSessionMessage = "请先登录。",
            loadCurrentSession = sessionStore::load,
            refreshSession = accountApi::refresh,
            saveSession = sessionStore::save,
            clearSession = sessionStore::clear
        )
}
