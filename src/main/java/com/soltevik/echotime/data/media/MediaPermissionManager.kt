/*
 * Turns the current grants of the media permissions, together with the device's release level,
 * into a PhotoAccessState, leaving the decision to MediaAccessRules. Nothing is cached: each call
 * asks the system again, so a call made after a permission prompt sees the new grants.
 */
package com.soltevik.echotime.data.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.soltevik.echotime.domain.rules.MediaAccessRules

/**
 * Reads the granted media permissions and lets MediaAccessRules decide the access state.
 */
object MediaPermissionManager {
    fun imageAccessState(context: Context): PhotoAccessState = MediaAccessRules.imageAccessState(
        hasReadMediaImages = context.isGranted(Manifest.permission.READ_MEDIA_IMAGES),
        hasPartialVisualSelection = context.isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
        hasLegacyReadExternalStorage = context.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE),
        isAtLeastAndroid13 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
        isAtLeastAndroid14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    )

    /**
     * Images and videos share the partial-selection and legacy storage checks. Only the full media
     * permission differs.
     */
    fun videoAccessState(context: Context): PhotoAccessState = MediaAccessRules.videoAccessState(
        hasReadMediaVideo = context.isGranted(Manifest.permission.READ_MEDIA_VIDEO),
        hasPartialVisualSelection = context.isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
        hasLegacyReadExternalStorage = context.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE),
        isAtLeastAndroid13 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
        isAtLeastAndroid14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    )

    /**
     * True only for PERMISSION_GRANTED. Any other result counts as not granted.
     */
    private fun Context.isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
