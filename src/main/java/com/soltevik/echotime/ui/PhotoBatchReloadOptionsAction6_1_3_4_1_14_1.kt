/*
 * Zero-argument callback that forwards to reloadOptions() on the wrapped controller.
 */
package com.soltevik.echotime.ui

private class PhotoBatchReloadOptionsAction6_1_3_4_1_14_1(private val controller: PhotoBatchController) : Function0<Unit> {
    override fun invoke() {
        controller.reloadOptions()
    }
}
