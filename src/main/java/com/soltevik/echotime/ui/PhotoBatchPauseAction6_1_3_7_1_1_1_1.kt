/*
 * Zero-argument callback that forwards to pause() on the wrapped controller.
 */
package com.soltevik.echotime.ui

private class PhotoBatchPauseAction6_1_3_7_1_1_1_1(private val controller: PhotoBatchController) : Function0<Unit> {
    override fun invoke() {
        controller.pause()
    }
}
