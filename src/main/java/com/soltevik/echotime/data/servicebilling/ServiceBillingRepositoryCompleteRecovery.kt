/*
 * Deletes the stored user's recovery records that match one operation id, under the recovery lock.
 * A null id or an absent session returns early, and the expected-identity check runs before any
 * deletion.
 */
package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.account.AccountSessionRefreshCoordinator

internal suspend fun ServiceBillingRepository.completeRecovery(
    operationId: String?,
    expectedUserId: String? = null,
    expectedDeviceId: String? = null,
) {
    operationId ?: return
    val session = sessionStore.load() ?: return
    requireExpectedIdentity(session, expectedUserId, expectedDeviceId)
    withServiceOperationRecoveryLock {
        recoveryStore.loadAll(session.userId)
            .filter { it.operationId == operationId }
            .forEach { recoveryStore.clear(session.userId, it.clientRequestId, it.operationId) }
    }
    // This check runs after clearing, with the starting session and a loader that reads the store
    // again.
    AccountSessionRefreshCoordinator.requireCurrentIdentity(session, RecoveryIdentityLoad(sessionStore))
}
