/*
 * Zero-argument callback that forwards to finish() on the wrapped controller.
 */
package com.soltevik.echotime.ui

private class PhotoBatchFinishAction6_1_3_7_1_1_19_1(private val controller: PhotoBatchController) : Function0<Unit> {
    override fun invoke() {
        controller.finish()
    }
}
