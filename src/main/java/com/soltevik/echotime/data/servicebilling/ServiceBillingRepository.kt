/*
 * Keeps a per-user local recovery record for each billed AI service operation in step with the
 * server, so a reservation made remotely can be found again and settled after the app stops. Every
 * public call moves to Dispatchers.IO and gets a session in one of two ways: authenticatedSession
 * for local-only work, or authenticatedRequest, which wraps remote calls in
 * AccountSessionRefreshCoordinator; both check the caller's expected user and device. A record is
 * staged by stageOperationRequest before createOperation reserves remotely, then extended by
 * stageAiPrepare, bindTask and updateUploadDeadlines, and removed by completeRecovery or when a
 * terminal status is seen. Store reads and writes run inside withServiceOperationRecoveryLock and
 * are re-read after each network call, and every write goes through saveRecoveryOrThrow so a
 * rejected or failed save becomes an AccountApiException.
 */
package com.soltevik.echotime.data.servicebilling

import android.content.Context
import com.soltevik.echotime.data.account.AccountApiClient
import com.soltevik.echotime.data.account.AccountApiErrorRules
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountSession
import com.soltevik.echotime.data.account.AccountSessionRefreshCoordinator
import com.soltevik.echotime.data.account.AccountSessionRefreshRules
import com.soltevik.echotime.data.account.AccountSessionStore
import com.soltevik.echotime.data.account.accountSessionChanged
import com.soltevik.echotime.domain.rules.ServiceBillingRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The context is used only to build the default session and recovery stores, and both stores are
 * internal so the same instances can be reached from outside the class.
 */
class ServiceBillingRepository(
    context: Context,
    private val api: ServiceBillingApiClient = ServiceBillingApiClient(),
    private val accountApi: AccountApiClient = AccountApiClient(),
    internal val sessionStore: AccountSessionStore = AccountSessionStore(context),
    internal val recoveryStore: ServiceOperationRecoveryStore = ServiceOperationRecoveryStore(context)
) {
    /**
     * Forwards method, suffix and body unchanged with the current access token and touches no
     * recovery record; userId and deviceId are required here, so a session for another user or
     * device always ends in accountSessionChanged.
     */
    suspend fun batchRequest(
        method: String,
        suffix: String,
        body: String? = null,
        userId: String,
        deviceId: String
    ): String = withContext(Dispatchers.IO) {
        authenticatedRequest(userId, deviceId) { session ->
            api.batchRequest(session.accessToken, method, suffix, body)
        }
    }

    /**
     * Must run before createOperation, which throws missingServiceRecovery when no record exists
     * for the clientRequestId. Repeating the call with the same quote and media key only refreshes
     * updatedAt on the existing record, so a retry does not fail. It returns the session that was
     * used, once requireCurrentIdentity has accepted it.
     */
    suspend fun stageOperationRequest(
        clientRequestId: String,
        quote: ServiceQuote,
        localMediaKey: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): AccountSession = withContext(Dispatchers.IO) {
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        // The key is trimmed before use, so " clip1 " and "clip1" count as the same media; a key
        // that is blank after trimming is rejected before the store is read.
        val mediaKey = localMediaKey.trim().takeIf { it.isNotEmpty() }
            ?: throw invalidServiceResponse()
        withServiceOperationRecoveryLock {
            val current = recoveryStore.loadAll(session.userId)
            val existing = current.firstOrNull { it.clientRequestId == clientRequestId }
            // Reusing a clientRequestId is allowed only for the same quote, capability and media
            // key, and never once the record is abandoned; any mismatch means the id belongs to a
            // different request.
            if (
                existing != null && (
                    existing.quoteId != quote.quoteId ||
                        existing.capabilityCode != quote.capabilityCode ||
                        ServiceBillingRules.recoveryLocalMediaKey(existing) != mediaKey ||
                        existing.abandoned
                    )
            ) {
                throw invalidServiceResponse()
            }
            // hasPendingMediaRecovery is given every record for the user plus this
            // clientRequestId, and a positive answer blocks staging with pendingMediaOperation.
            if (ServiceBillingRules.hasPendingMediaRecovery(
                    current,
                    mediaKey,
                    clientRequestId
                )
            ) {
                throw pendingMediaOperation()
            }
            (
                existing?.copy(updatedAt = System.currentTimeMillis())
                    ?: ServiceOperationRecovery(
                        userId = session.userId,
                        clientRequestId = clientRequestId,
                        quoteId = quote.quoteId,
                        capabilityCode = quote.capabilityCode,
                        operationId = null,
                        taskId = null,
                        aiPrepareInput = null,
                        uploadPlanExpiresAt = null,
                        reservationExpiresAt = null,
                        updatedAt = System.currentTimeMillis(),
                        localMediaKey = mediaKey,
                        quoteExpiresAt = quote.expiresAt
                    )
                ).saveRecoveryOrThrow()
        }
        // Runs after the record is saved, so the write has already happened even when this
        // identity check throws.
        AccountSessionRefreshCoordinator.requireCurrentIdentity(session, sessionStore::load)
    }

    suspend fun capabilities(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): ServiceCapabilityList = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            api.capabilities(session.accessToken)
        }
    }

    suspend fun quote(
        request: ServiceQuoteRequest,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): ServiceQuote = withContext(Dispatchers.IO) {
        // The quote is checked against the request and the current clock before it is returned; an
        // inconsistent quote throws and nothing is stored.
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            api.quote(session.accessToken, request).also { quote ->
                if (!ServiceBillingRules.isQuoteConsistent(request, quote, System.currentTimeMillis())) {
                    throw invalidServiceResponse()
                }
            }
        }
    }

    /**
     * Works in three steps: check the staged record under the lock, call the server outside it,
     * then write the server's identifiers back under the lock. The record is never created here,
     * only updated, so the caller must stage it first.
     */
    suspend fun createOperation(
        clientRequestId: String,
        quote: ServiceQuote,
        localMediaKey: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): ServiceOperation = withContext(Dispatchers.IO) {
        // The context is captured here because the block given to authenticatedRequest is not a
        // suspend function and cannot read it itself; it is needed for the ensureActive check
        // after the network call.
        val coroutineContext = currentCoroutineContext()
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val mediaKey = localMediaKey.trim().takeIf { it.isNotEmpty() }
                ?: throw invalidServiceResponse()
            withServiceOperationRecoveryLock {
                val current = recoveryStore.loadAll(session.userId)
                val existing = current
                    .firstOrNull { it.clientRequestId == clientRequestId }
                    ?: throw missingServiceRecovery()
                // This check is stricter than staging: the quote's expiry must also equal the one
                // stored when the request was staged.
                val existingQuoteExpiresAt = existing.quoteExpiresAt
                if (
                    existing.quoteId != quote.quoteId ||
                    existing.capabilityCode != quote.capabilityCode ||
                    existingQuoteExpiresAt != quote.expiresAt ||
                    ServiceBillingRules.recoveryLocalMediaKey(existing) != mediaKey ||
                    existing.abandoned
                ) {
                    throw invalidServiceResponse()
                }
                if (ServiceBillingRules.hasPendingMediaRecovery(
                        current,
                        mediaKey,
                        clientRequestId
                    )
                ) {
                    throw pendingMediaOperation()
                }
            }
            // The remote call runs outside the lock, so the record may change while it is in
            // flight, and every later step re-reads it.
            val operation = try {
                api.createOperation(session.accessToken, clientRequestId, quote.quoteId)
            } catch (error: AccountApiException) {
                // On failure, the record is cleared only for a 404 or an error code in
                // DefiniteOperationNotCreatedCodes, and only when it is missing or not abandoned.
                // Any other error keeps the record so the operation can still be found later by
                // clientRequestId.
                withServiceOperationRecoveryLock {
                    val currentRecovery = recoveryStore.loadAll(session.userId)
                        .firstOrNull { it.clientRequestId == clientRequestId }
                    if (currentRecovery == null || !currentRecovery.abandoned) {
                        if (
                            error.statusCode == 404 ||
                            error.errorCode in DefiniteOperationNotCreatedCodes
                        ) {
                            recoveryStore.clear(session.userId, clientRequestId, null)
                        }
                    }
                }
                // The original error is rethrown in every case; clearing the record never turns a
                // failure into a success.
                throw error
            }
            // If the caller was cancelled while the server was answering, this throws before the
            // operationId is stored. The record then still has no operationId, and lookupOperation
            // can still find the operation by clientRequestId.
            coroutineContext.ensureActive()
            if (!ServiceBillingRules.isCreatedOperationConsistent(
                    clientRequestId,
                    quote,
                    operation,
                    System.currentTimeMillis()
                )
            ) {
                throw invalidServiceResponse()
            }
            // The record is re-read instead of reusing the one checked above, so fields changed
            // during the network call, such as abandoned or aiPrepareInput, survive the copy. The
            // lookup not-found counters are reset because the server has just shown that the
            // operation exists.
            withServiceOperationRecoveryLock {
                val latest = recoveryStore.loadAll(session.userId)
                    .firstOrNull { it.clientRequestId == clientRequestId }
                    ?: throw missingServiceRecovery()
                latest.copy(
                    operationId = operation.operationId,
                    taskId = operation.resourceId,
                    reservationExpiresAt = operation.reservationExpiresAt,
                    updatedAt = System.currentTimeMillis(),
                    lookupNotFoundCount = 0,
                    firstLookupNotFoundAt = null,
                    lastLookupNotFoundAt = null
                )
                    .saveRecoveryOrThrow()
            }
            operation
        }
    }

    /**
     * Finds the operation by clientRequestId through lookupPersistedOperation. It checks the
     * result against the optional expected quote and against the stored record, then merges it
     * into the record.
     */
    suspend fun lookupOperation(
        clientRequestId: String,
        expectedQuote: ServiceQuote? = null,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): ServiceOperation = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val recovery = withServiceOperationRecoveryLock {
                recoveryStore.loadAll(session.userId)
                    .firstOrNull { it.clientRequestId == clientRequestId }
            } ?: throw missingServiceRecovery()
            val operation = lookupPersistedOperation(session, recovery)
            expectedQuote?.let { quote ->
                if (!ServiceBillingRules.isCreatedOperationConsistent(
                        clientRequestId,
                        quote,
                        operation,
                        System.currentTimeMillis()
                    )
                ) {
                    throw invalidServiceResponse()
                }
            }
            // Checked once against the record read before the network call, and again at 229
            // against the latest record under the lock, because the record may have changed in
            // between.
            if (!ServiceBillingRules.isRecoveredOperationConsistent(
                    recovery,
                    operation,
                    System.currentTimeMillis()
                )
            ) {
                throw invalidServiceResponse()
            }
            withServiceOperationRecoveryLock {
                val current = recoveryStore.loadAll(session.userId)
                    .firstOrNull { it.clientRequestId == clientRequestId }
                    ?: throw missingServiceRecovery()
                if (
                    !ServiceBillingRules.isRecoveredOperationConsistent(
                        current,
                        operation,
                        System.currentTimeMillis()
                    )
                ) {
                    throw invalidServiceResponse()
                }
                current.mergeServiceRecoveryOperation(
                    operation,
                    System.currentTimeMillis()
                ).saveRecoveryOrThrow()
            }
            operation
        }
    }

    /**
     * Checks the server's list, then matches each item to local records by operationId or by
     * clientRequestId. Known items are merged into their record, unknown ones get a new record
     * marked serverDiscovered, and items whose record was cleared locally are left out.
     */
    suspend fun activeOperations(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): ServiceOperationList = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val list = api.activeOperations(session.accessToken)
            val now = System.currentTimeMillis()
            // Duplicate ids make the whole list invalid. For example, three items where two share
            // an operationId give 2 distinct against a size of 3, so this throws before any record
            // is touched.
            if (
                list.items.distinctBy { it.operationId }.size != list.items.size ||
                list.items.distinctBy { it.clientRequestId }.size != list.items.size ||
                list.items.any { !ServiceBillingRules.isActiveOperationSnapshotConsistent(it, now) }
            ) {
                throw invalidServiceResponse()
            }
            // All merges and saves run in one lock block. If any save fails, the exception leaves
            // this method and no list is returned, though records saved earlier in the loop stay
            // saved.
            val merged = withServiceOperationRecoveryLock {
                val current = recoveryStore.loadAll(session.userId)
                list.items.mapNotNull { operation ->
                    val matches = current.filter {
                        it.operationId == operation.operationId ||
                            it.clientRequestId == operation.clientRequestId
                    }
                    // Two local records can match one server item, one by operationId and another
                    // by clientRequestId; that is ambiguous, so the call fails.
                    if (matches.size > 1) {
                        throw invalidServiceResponse()
                    }
                    val existing = matches.singleOrNull()
                    when {
                        // A server item with no local record whose clientRequestId the store
                        // reports as cleared is dropped, so it is neither returned nor given a new
                        // record.
                        existing == null &&
                            recoveryStore.wasCleared(
                                session.userId,
                                operation.clientRequestId
                            ) -> null
                        existing != null && !ServiceBillingRules.isRecoveredOperationConsistent(
                            existing,
                            operation,
                            now
                        ) -> throw invalidServiceResponse()
                        else -> operation to existing
                    }
                }.map { (operation, existing) ->
                    // 服务端存在而本机没有记录的操作，也补建一条恢复记录并标记来源
                    existing?.mergeServiceRecoveryOperation(
                        operation,
                        operation.updatedAt
                    )?.saveRecoveryOrThrow()
                        ?: ServiceOperationRecovery(
                            userId = session.userId,
                            clientRequestId = operation.clientRequestId,
                            quoteId = operation.quoteId,
                            capabilityCode = operation.capabilityCode,
                            operationId = operation.operationId,
                            taskId = operation.resourceId,
                            aiPrepareInput = null,
                            uploadPlanExpiresAt = null,
                            reservationExpiresAt = operation.reservationExpiresAt,
                            updatedAt = operation.updatedAt,
                            serverDiscovered = true
                        ).saveRecoveryOrThrow()
                    // Both branches save a record stamped with the server's operation.updatedAt
                    // rather than the local clock, and the unchanged server item is what ends up
                    // in the list.
                    operation
                }
            }
            // Only items is replaced; every other field of the server list passes through
            // unchanged.
            list.copy(items = merged)
        }
    }

    /**
     * Needs a local record with this operationId before calling the server, and throws
     * missingServiceRecovery without a network call if there is none. The result is checked but
     * not saved.
     */
    suspend fun operation(
        operationId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): ServiceOperation = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val recovery = recoveryStore.loadAll(session.userId)
                .firstOrNull { it.operationId == operationId }
                ?: throw missingServiceRecovery()
            val operation = api.operation(session.accessToken, operationId)
            if (
                !ServiceBillingRules.isRecoveredOperationConsistent(
                    recovery,
                    operation,
                    System.currentTimeMillis()
                )
            ) {
                throw invalidServiceResponse()
            }
            operation
        }
    }

    /**
     * The stored record must exist and the response must pass isCanceledOperationConsistent before
     * anything is cleared. For example, a status of " canceled " trims and uppercases to CANCELED,
     * so clearIfTerminal removes the record.
     */
    suspend fun cancelOperation(
        operationId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): ServiceOperation = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            val recovery = recoveryStore.loadAll(session.userId)
                .firstOrNull { it.operationId == operationId }
                ?: throw missingServiceRecovery()
            val operation = api.cancelOperation(session.accessToken, operationId)
            if (
                !ServiceBillingRules.isCanceledOperationConsistent(
                    recovery,
                    operationId,
                    operation,
                    System.currentTimeMillis()
                )
            ) {
                throw invalidServiceResponse()
            }
            clearIfTerminal(session.userId, operation)
            operation
        }
    }

    /**
     * Sets only the local flag and makes no server call. Once set, stageOperationRequest and
     * createOperation reject this clientRequestId, and createOperation's failure path no longer
     * clears the record.
     */
    suspend fun markOperationAbandoned(
        clientRequestId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ) {
        withContext(Dispatchers.IO) {
            val session = authenticatedSession(expectedUserId, expectedDeviceId)
            withServiceOperationRecoveryLock {
                val recovery = recoveryStore.loadAll(session.userId)
                    .firstOrNull { it.clientRequestId == clientRequestId }
                    ?: throw missingServiceRecovery()
                recovery.copy(
                    abandoned = true,
                    updatedAt = System.currentTimeMillis()
                ).saveRecoveryOrThrow()
            }
        }
    }

    /**
     * Reads from the local store only; the result is empty when no record for the user is
     * abandoned.
     */
    suspend fun abandonedClientRequestIds(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): Set<String> = withContext(Dispatchers.IO) {
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        withServiceOperationRecoveryLock {
            recoveryStore.loadAll(session.userId)
                .filter { it.abandoned }
                .mapTo(mutableSetOf()) { it.clientRequestId }
        }
    }

    /**
     * Returns every stored record for the session's user, abandoned ones included.
     */
    suspend fun pendingRecoveries(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): List<ServiceOperationRecovery> = withContext(Dispatchers.IO) {
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        withServiceOperationRecoveryLock { recoveryStore.loadAll(session.userId) }
    }

    /**
     * Returns the first record whose media key, as reported by recoveryLocalMediaKey, equals the
     * trimmed key, or null when none match; the identity check runs after the read, so no result
     * is returned for a session that has changed.
     */
    suspend fun pendingRecoveryForMedia(
        localMediaKey: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): ServiceOperationRecovery? = withContext(Dispatchers.IO) {
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        val key = localMediaKey.trim()
        withServiceOperationRecoveryLock {
            recoveryStore.loadAll(session.userId)
                .firstOrNull { ServiceBillingRules.recoveryLocalMediaKey(it) == key }
        }.also {
            AccountSessionRefreshCoordinator.requireCurrentIdentity(session, sessionStore::load)
        }
    }

    /**
     * Delegates to lookupOperation without an expected quote, so only the stored record is used to
     * check the result.
     */
    suspend fun lookupRecoveryOperation(
        clientRequestId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): ServiceOperation = withContext(Dispatchers.IO) {
        lookupOperation(
            clientRequestId,
            expectedUserId = expectedUserId,
            expectedDeviceId = expectedDeviceId
        )
    }

    /**
     * Scans every stored record with lookup-only helpers, reading by operationId or by
     * clientRequestId. Each non-null result is checked and merged into its record. Terminal
     * operations are cleared and left out, and the rest are returned in scan order.
     */
    suspend fun recoveredOperations(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): List<ServiceOperation> = withContext(Dispatchers.IO) {
        authenticatedRequest(expectedUserId, expectedDeviceId) { session ->
            buildList {
                scanRecoveriesLookupOnly(
                    recoveries = recoveryStore.loadAll(session.userId),
                    recover = { recovery ->
                        recoverOperationLookupOnly(
                            recovery = recovery,
                            getByOperationId = {
                                api.operation(session.accessToken, it)
                            },
                            lookupByClientRequestId = {
                                api.lookupOperation(session.accessToken, it)
                            }
                        )
                    },
                    onRecovered = { recovery, operation ->
                        operation ?: return@scanRecoveriesLookupOnly
                        if (
                            !ServiceBillingRules.isRecoveredOperationConsistent(
                                recovery,
                                operation,
                                System.currentTimeMillis()
                            )
                        ) {
                            throw invalidServiceResponse()
                        }
                        val saved = withServiceOperationRecoveryLock {
                            val latest = recoveryStore.loadAll(session.userId)
                                .firstOrNull {
                                    it.clientRequestId == recovery.clientRequestId
                                } ?: return@withServiceOperationRecoveryLock false
                            if (
                                !ServiceBillingRules.isRecoveredOperationConsistent(
                                    latest,
                                    operation,
                                    System.currentTimeMillis()
                                )
                            ) {
                                throw invalidServiceResponse()
                            }
                            latest.mergeServiceRecoveryOperation(
                                operation,
                                System.currentTimeMillis()
                            ).saveRecoveryOrThrow()
                            true
                        }
                        if (saved) {
                            // SUCCEEDED, FAILED and CANCELED match the set used by
                            // clearIfTerminal, so those records are removed and only non-terminal
                            // operations reach the result list.
                            if (operation.status.trim().uppercase() in
                                    setOf("SUCCEEDED", "FAILED", "CANCELED")
                            ) {
                                clearIfTerminal(session.userId, operation)
                            } else {
                                add(operation)
                            }
                        }
                    },
                    onFailure = { _, error ->
                        // 网络、代理或临时访问未恢复不是远端未创建证明，必须保留本机待确认记录。
                        if (
                            AccountApiErrorRules.shouldAttemptTokenRefresh(error) ||
                            AccountApiErrorRules.shouldClearLocalSession(error)
                        ) {
                            // Errors that call for a token refresh or for clearing the session are
                            // rethrown, which ends the scan and fails the whole call; every other
                            // error is ignored for this record.
                            throw error
                        }
                    }
                )
            }
        }
    }

    /**
     * Saves the AI prepare input on the record found by the operation's clientRequestId, after
     * isPrepareRecoveryConsistent accepts it; no server call is made.
     */
    suspend fun stageAiPrepare(
        operation: ServiceOperation,
        input: AiPrepareRecoveryInput,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): AccountSession = withContext(Dispatchers.IO) {
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        withServiceOperationRecoveryLock {
            val recovery = recoveryStore.loadAll(session.userId)
                .firstOrNull { it.clientRequestId == operation.clientRequestId }
                ?: throw missingServiceRecovery()
            if (
                !ServiceBillingRules.isPrepareRecoveryConsistent(
                    recovery,
                    operation,
                    input
                )
            ) {
                throw invalidServiceResponse()
            }
            recovery.copy(
                aiPrepareInput = input,
                updatedAt = System.currentTimeMillis()
            ).saveRecoveryOrThrow()
        }
        AccountSessionRefreshCoordinator.requireCurrentIdentity(session, sessionStore::load)
    }

    /**
     * Records the task binding and both deadlines after the consistency check and the deadline
     * checks below pass, then confirms the session identity.
     */
    suspend fun bindTask(
        operation: ServiceOperation,
        taskId: String,
        input: AiPrepareRecoveryInput,
        uploadPlanExpiresAt: Long,
        reservationExpiresAt: Long,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): AccountSession = withContext(Dispatchers.IO) {
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        withServiceOperationRecoveryLock {
            val recovery = recoveryStore.loadAll(session.userId)
                .firstOrNull { it.clientRequestId == operation.clientRequestId }
                ?: throw missingServiceRecovery()
            if (
                !ServiceBillingRules.isTaskBindingRecoveryConsistent(
                    recovery,
                    operation,
                    input
                )
            ) {
                throw invalidServiceResponse()
            }
            val recoveryExpires = operation.reservationExpiresAt
            // With now = 800, reservation = 1000 and the operation's reservation also 1000, an
            // upload plan expiry of 900 passes. An expiry of 1100 fails because it exceeds the
            // reservation, and 700 fails because it has already passed.
            if (
                taskId.isBlank() ||
                reservationExpiresAt != recoveryExpires ||
                uploadPlanExpiresAt > reservationExpiresAt ||
                uploadPlanExpiresAt <= System.currentTimeMillis()
            ) {
                throw invalidServiceResponse()
            }
            recovery.copy(
                taskId = taskId,
                uploadPlanExpiresAt = uploadPlanExpiresAt,
                reservationExpiresAt = reservationExpiresAt,
                updatedAt = System.currentTimeMillis()
            ).saveRecoveryOrThrow()
        }
        AccountSessionRefreshCoordinator.requireCurrentIdentity(session, sessionStore::load)
    }

    /**
     * Finds the record by operationId, not clientRequestId, and replaces both deadlines only when
     * isUploadDeadlineUpdateConsistent accepts them against the current clock.
     */
    suspend fun updateUploadDeadlines(
        operationId: String,
        uploadPlanExpiresAt: Long,
        reservationExpiresAt: Long,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): AccountSession = withContext(Dispatchers.IO) {
        val session = authenticatedSession(expectedUserId, expectedDeviceId)
        withServiceOperationRecoveryLock {
            val recovery = recoveryStore.loadAll(session.userId)
                .firstOrNull { it.operationId == operationId }
                ?: throw missingServiceRecovery()
            if (
                !ServiceBillingRules.isUploadDeadlineUpdateConsistent(
                    recovery,
                    operationId,
                    uploadPlanExpiresAt,
                    reservationExpiresAt,
                    System.currentTimeMillis()
                )
            ) {
                throw invalidServiceResponse()
            }
            recovery.copy(
                uploadPlanExpiresAt = uploadPlanExpiresAt,
                reservationExpiresAt = reservationExpiresAt,
                updatedAt = System.currentTimeMillis()
            ).saveRecoveryOrThrow()
        }
        AccountSessionRefreshCoordinator.requireCurrentIdentity(session, sessionStore::load)
    }

    /**
     * Does nothing and raises no error when no record has this operationId; otherwise the record
     * is cleared by both of its ids.
     */
    suspend fun completeRecovery(
        operationId: String,
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ) {
        withContext(Dispatchers.IO) {
            val session = authenticatedSession(expectedUserId, expectedDeviceId)
            withServiceOperationRecoveryLock {
                recoveryStore.loadAll(session.userId)
                    .firstOrNull { it.operationId == operationId }
                    ?.let { recoveryStore.clear(session.userId, it.clientRequestId, operationId) }
            }
        }
    }

    /**
     * Turns the store's result into control flow. Persisted returns normally; RejectedCleared
     * throws a 409 so a record that was already cleared is not revived; Failed throws a storage
     * error with no status code.
     */
    private fun ServiceOperationRecovery.saveRecoveryOrThrow() {
        when (recoveryStore.save(this)) {
            ServiceRecoveryWriteResult.Persisted -> Unit
            ServiceRecoveryWriteResult.RejectedCleared -> throw AccountApiException(
                userMessage = "原 AI 操作恢复记录已完成清理，不会重新创建预留。",
                statusCode = 409,
                errorCode = "service_recovery_completed"
            )
            ServiceRecoveryWriteResult.Failed -> throw AccountApiException(
                userMessage = "无法保存 AI 操作恢复信息，请释放存储空间后重试。"
            )
        }
    }

    /**
     * Status is trimmed and uppercased before the test, so "succeeded" and " Failed " also count
     * as terminal; any other status leaves the record in place.
     */
    private fun clearIfTerminal(userId: String, operation: ServiceOperation) {
        if (operation.status.trim().uppercase() in setOf("SUCCEEDED", "FAILED", "CANCELED")) {
            recoveryStore.clear(userId, operation.clientRequestId, operation.operationId)
        }
    }

    /**
     * Returns the server's answer when the lookup succeeds. A 404 for a record that still has no
     * operationId is counted toward proof that the server never created the operation, and the
     * record is cleared once that proof is confirmed.
     */
    private fun lookupPersistedOperation(
        session: AccountSession,
        recovery: ServiceOperationRecovery
    ): ServiceOperation = try {
        api.lookupOperation(session.accessToken, recovery.clientRequestId)
    } catch (error: AccountApiException) {
        // 只有本机尚无 operationId 时，404 才计入“原请求未创建”的确认
        if (error.statusCode != 404 || recovery.operationId != null) throw error
        // One checkedAt value is used for noting the miss and for both confirmation checks, so all
        // three decisions refer to the same moment.
        val checkedAt = System.currentTimeMillis()
        val updated = withServiceOperationRecoveryLock {
            val latest = recoveryStore.loadAll(session.userId)
                .firstOrNull { it.clientRequestId == recovery.clientRequestId }
                ?: throw missingServiceRecovery()
            // If createOperation stored an operationId while the lookup was in flight, the 404 is
            // not counted and the original error is rethrown.
            if (latest.operationId != null) throw error
            ServiceBillingRules.noteLookupNotFound(latest, checkedAt)
                .also { it.saveRecoveryOrThrow() }
        }
        // Until isConfirmedNotCreated accepts the updated record, the miss is only saved and the
        // original 404 propagates.
        if (!ServiceBillingRules.isConfirmedNotCreated(updated, checkedAt)) throw error
        withServiceOperationRecoveryLock {
            val latest = recoveryStore.loadAll(session.userId)
                .firstOrNull { it.clientRequestId == updated.clientRequestId }
                ?: return@withServiceOperationRecoveryLock true
            if (
                latest.operationId != null ||
                !ServiceBillingRules.isConfirmedNotCreated(latest, checkedAt)
            ) {
                // A record that gained an operationId or no longer counts as confirmed yields
                // false, and the original error is thrown at the end.
                return@withServiceOperationRecoveryLock false
            }
            recoveryStore.clear(session.userId, latest.clientRequestId, null)
        }.also { cleared ->
            if (cleared) {
                // 410 with service_operation_confirmed_not_created tells the caller the pending
                // record is gone and a new quote can be requested.
                throw AccountApiException(
                    userMessage = "服务端已多次确认原请求未创建预留，本机待确认记录已解除，可以重新报价。",
                    statusCode = 410,
                    errorCode = "service_operation_confirmed_not_created"
                )
            }
        }
        throw error
    }

    /**
     * Builds a session from local storage without any other request. A missing session throws 401.
     * Identity is checked before and after the refresh, because a refreshed session could belong
     * to another user or device.
     */
    private fun authenticatedSession(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null
    ): AccountSession {
        var session = sessionStore.load()
            ?: throw AccountApiException(
                userMessage = "请先登录。",
                statusCode = 401,
                errorCode = "unauthorized"
            )
        requireExpectedIdentity(session, expectedUserId, expectedDeviceId)
        if (AccountSessionRefreshRules.shouldRefresh(session, System.currentTimeMillis())) {
            session = refreshAuthenticatedSession(session)
        }
        requireExpectedIdentity(session, expectedUserId, expectedDeviceId)
        return session
    }

    /**
     * Hands the store and refresh functions to the coordinator, then checks identity again on the
     * session it provides before running the block.
     */
    private fun <T> authenticatedRequest(
        expectedUserId: String? = null,
        expectedDeviceId: String? = null,
        block: (AccountSession) -> T
    ): T = AccountSessionRefreshCoordinator.authenticatedRequest(
        "请先登录。",
        sessionStore::load,
        accountApi::refresh,
        sessionStore::save,
        sessionStore::clear,
        expectedUserId,
        expectedDeviceId
    ) { session ->
        requireExpectedIdentity(session, expectedUserId, expectedDeviceId)
        block(session)
    }

    /**
     * A null expectation skips that part of the check. For example, expectedUserId "u1" against a
     * session for "u2" throws accountSessionChanged, while null for both never throws.
     */
    internal fun requireExpectedIdentity(
        session: AccountSession,
        expectedUserId: String?,
        expectedDeviceId: String?
    ) {
        if (
            (expectedUserId != null && session.userId != expectedUserId) ||
            (expectedDeviceId != null && session.deviceId != expectedDeviceId)
        ) {
            throw accountSessionChanged()
        }
    }

    /**
     * Refreshes through the coordinator with the same store functions that authenticatedRequest
     * uses, so both paths load, save and clear the session the same way.
     */
    private fun refreshAuthenticatedSession(session: AccountSession): AccountSession =
        AccountSessionRefreshCoordinator.refresh(
            session,
            "请先登录。",
            sessionStore::load,
            accountApi::refresh,
            sessionStore::save,
            sessionStore::clear
        )
}
