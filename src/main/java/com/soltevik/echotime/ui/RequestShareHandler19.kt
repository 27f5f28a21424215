/*
 * A function object of type (ShareRequest) -> Unit whose invoke forwards its three captured values
 * and the given request to requestShare, unchanged.
 */
package com.soltevik.echotime.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RequestShareHandler19(
    private val shareRequest: MutableState<ShareRequest?>,
    private val context: Context,
    private val viewModel: EchoTimeViewModel,
) : (ShareRequest) -> Unit {
    override fun invoke(request: ShareRequest) {
        requestShare(shareRequest, context, viewModel, request)
    }
}
