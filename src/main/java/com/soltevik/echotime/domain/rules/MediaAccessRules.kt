/*
 * Turns permission grants and OS-level flags into a PhotoAccessState for images and for videos. It
 * also decides whether the video screen should ask for permission. Callers supply every flag, so
 * these functions depend on nothing but their arguments.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.media.PhotoAccessState

object MediaAccessRules {
    fun imageAccessState(
        hasReadMediaImages: Boolean,
        hasPartialVisualSelection: Boolean,
        hasLegacyReadExternalStorage: Boolean,
        isAtLeastAndroid13: Boolean,
        isAtLeastAndroid14: Boolean
    ): PhotoAccessState {
        // Branches are tried in order, so a full media grant on Android 13+ wins over a partial
        // visual selection.
        return when {
            isAtLeastAndroid13 && hasReadMediaImages -> PhotoAccessState.Full
            isAtLeastAndroid14 && hasPartialVisualSelection -> PhotoAccessState.Partial
            // Below Android 13 only the legacy storage grant is considered; the newer flags are
            // ignored there.
            !isAtLeastAndroid13 && hasLegacyReadExternalStorage -> PhotoAccessState.Full
            else -> PhotoAccessState.Denied
        }
    }

    fun videoAccessState(
        hasReadMediaVideo: Boolean,
        hasPartialVisualSelection: Boolean,
        hasLegacyReadExternalStorage: Boolean,
        isAtLeastAndroid13: Boolean,
        isAtLeastAndroid14: Boolean
    ): PhotoAccessState {
        return when {
            isAtLeastAndroid13 && hasReadMediaVideo -> PhotoAccessState.Full
            !isAtLeastAndroid13 && hasLegacyReadExternalStorage -> PhotoAccessState.Full
            isAtLeastAndroid14 && hasPartialVisualSelection -> PhotoAccessState.Partial
            else -> PhotoAccessState.Denied
        }
    }

    fun shouldShowVideoPermissionPrompt(
        accessState: PhotoAccessState,
        visibleVideoCount: Int
    ): Boolean {
        // Because && binds tighter than ||, the prompt shows when access is Denied, or when it is
        // Partial and no videos are visible.
        return accessState == PhotoAccessState.Denied ||
            accessState == PhotoAccessState.Partial && visibleVideoCount == 0
    }
}
