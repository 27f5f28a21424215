/*
 * Zero-argument callback that forwards to retryFailed() on the wrapped controller.
 */
package com.soltevik.echotime.ui

private class PhotoBatchRetryFailedAction6_1_3_7_1_1_15_1(private val controller: PhotoBatchController) : Function0<Unit> {
    override fun invoke() {
        controller.retryFailed()
    }
}
