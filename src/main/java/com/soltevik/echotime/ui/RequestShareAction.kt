/*
 * Binds the share request state, context and view model to requestShare, so a share request alone
 * can trigger it as a function value.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private class RequestShareAction(
    private val shareRequest: MutableState<ShareRequest?>,
    private val context: Context,
    private val viewModel: EchoTimeViewModel
) : (ShareRequest) -> Unit {
    override fun invoke(request: ShareRequest) {
        requestShare(shareRequest, context, viewModel, request)
    }
}
