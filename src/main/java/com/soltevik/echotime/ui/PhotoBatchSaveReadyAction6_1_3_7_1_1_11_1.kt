/*
 * Zero-argument callback that forwards to saveReady() on the wrapped controller.
 */
package com.soltevik.echotime.ui

private class PhotoBatchSaveReadyAction6_1_3_7_1_1_11_1(private val controller: PhotoBatchController) : Function0<Unit> {
    override fun invoke() {
        controller.saveReady()
    }
}
