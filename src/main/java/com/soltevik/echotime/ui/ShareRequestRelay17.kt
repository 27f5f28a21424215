/*
 * Turns requestShare into a (ShareRequest) -> Unit value, and each request goes in alongside the
 * state holder, context and view model fixed at construction.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private class ShareRequestRelay17(
    private val shareRequest: MutableState<ShareRequest?>,
    private val context: Context,
    private val viewModel: EchoTimeViewModel
) : (ShareRequest) -> Unit {
    override fun invoke(request: ShareRequest) {
        requestShare(shareRequest, context, viewModel, request)
    }
}
