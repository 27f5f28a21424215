/*
 * Zero-argument callback that forwards to hide() on the wrapped controller.
 */
package com.soltevik.echotime.ui

private class PhotoBatchHideAction6_1_3_7_1_1_21_1(private val controller: PhotoBatchController) : Function0<Unit> {
    override fun invoke() {
        controller.hide()
    }
}
