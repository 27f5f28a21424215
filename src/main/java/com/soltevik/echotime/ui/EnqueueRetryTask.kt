/*
 * Suspends the controller until processRetryQueue finishes its retry work.
 */
package com.soltevik.echotime.ui

internal suspend fun PhotoBatchController.enqueueRetryTask() {
    processRetryQueue()
}
