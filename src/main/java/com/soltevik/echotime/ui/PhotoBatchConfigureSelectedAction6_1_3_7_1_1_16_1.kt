/*
 * Zero-argument callback that forwards to configureSelected() on the wrapped controller.
 */
package com.soltevik.echotime.ui

private class PhotoBatchConfigureSelectedAction6_1_3_7_1_1_16_1(private val controller: PhotoBatchController) : Function0<Unit> {
    override fun invoke() {
        controller.configureSelected()
    }
}
