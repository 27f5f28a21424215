/*
 * Two phases of share packaging; OpeningShare switches SharePackageProgress.text to its completion
 * message.
 */
package com.soltevik.echotime.ui

internal enum class SharePackageProgressPhase {
    Packaging,
    OpeningShare
}
