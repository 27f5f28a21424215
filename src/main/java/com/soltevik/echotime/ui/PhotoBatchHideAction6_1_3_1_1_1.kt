/*
 * Zero-argument callback that forwards to hide() on the wrapped controller.
 */
package com.soltevik.echotime.ui

private class PhotoBatchHideAction6_1_3_1_1_1(private val controller: PhotoBatchController) : Function0<Unit> {
    override fun invoke() {
        controller.hide()
    }
}
