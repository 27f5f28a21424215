/*
 * Keeps one process-wide set of photo batch controllers on a shared main-thread scope. They share
 * the current photo list and one change signal. The review controller skips photos that the
 * black-photo controller has excluded. Attaching a different user and device pair resets every
 * controller, and foreground changes reach all three.
 */
package com.soltevik.echotime.ui

import android.content.Context
import com.soltevik.echotime.data.account.AccountApiClient
import com.soltevik.echotime.data.ai.AiApiClient
import com.soltevik.echotime.data.ai.AiRepository
import com.soltevik.echotime.data.servicebilling.ServiceBillingApiClient
import com.soltevik.echotime.data.servicebilling.ServiceBillingRepository
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AccountServerRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class PhotoBatchRuntime private constructor(context: Context) {
    /**
     * Null until an account is attached, and again after accountChanged.
     */
    private var accountIdentity: Pair<String, String>? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the other controllers' work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var photos: List<PhotoItem> = emptyList()
    /**
     * The one-slot buffer means tryEmit never suspends. While a signal is still pending for a slow
     * collector, later ones are dropped, which loses nothing because each only says something
     * changed.
     */
    private val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes: SharedFlow<Unit> = changed.asSharedFlow()
    // The controllers reach the app's server, as the view model's repositories do.
    private val api = ServiceBillingRepository(context, ServiceBillingApiClient(AccountServerRules.SERVER_BASE_URL), AccountApiClient(AccountServerRules.SERVER_BASE_URL))
    private val ai = AiRepository(context, AiApiClient(AccountServerRules.SERVER_BASE_URL), AccountApiClient(AccountServerRules.SERVER_BASE_URL))
    val blackPhotos = BlackPhotoController(context, scope) { photos }
    val photoBatch = PhotoBatchController(context, scope, { photos }, { changed.tryEmit(Unit) }, api = api, ai = ai, backgroundEnabled = true)
    val photoReview = PhotoBatchController(context, scope, { photos }, { changed.tryEmit(Unit) }, reviewOnly = true, reviewExcluded = { blackPhotos.state.value.excluded.contains(it) }, api = api, ai = ai, backgroundEnabled = true)
    fun attachAccount(userId: String, deviceId: String) {
        val identity = userId to deviceId
        // Reattaching the same pair leaves the controllers untouched.
        if (accountIdentity == identity) return
        accountChanged()
        // Set after the reset because accountChanged clears it.
        accountIdentity = identity
    }
    // Leaving the foreground pauses whatever may not run in the background.
    fun setForeground(value: Boolean) { photoBatch.setForeground(value); photoReview.setForeground(value); blackPhotos.setForeground(value) }
    fun accountChanged() {
        accountIdentity = null
        photoBatch.accountChanged()
        photoReview.accountChanged()
        blackPhotos.accountChanged()
    }
    companion object {
        @Volatile private var instance: PhotoBatchRuntime? = null

        /**
         * Double-checked locking keeps creation to one instance, which holds only the application
         * context.
         */
        fun get(context: Context): PhotoBatchRuntime = instance ?: synchronized(this) {
            instance ?: PhotoBatchRuntime(context.applicationContext).also { instance = it }
        }
    }
}
