package com.soltevik.echotime.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Callable wrapper routing each share request through requestShare with this holder's
 * state, context and view model.
 */
private class ShareRequestHandler(
    private val shareRequest: MutableState<ShareRequest?>,
    private val context: Context,
    private val viewModel: EchoTimeViewModel,
) : (ShareRequest) -> Unit {
    override fun invoke(request: ShareRequest) {
        requestShare(
            shareRequest = shareRequest,
            context = context,
            viewModel = viewModel,
            request = request,
        )
    }
}
