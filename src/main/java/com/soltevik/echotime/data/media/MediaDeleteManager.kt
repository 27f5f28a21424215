/*
 * Deletes MediaStore items by URI, choosing a strategy by API level and reporting it as a
 * DeleteStartResult. On API 30 and above, startDelete only builds a system delete request, which
 * the caller must launch so the user can confirm. On API 29, it deletes directly and turns a
 * RecoverableSecurityException into a confirmation request. Below that, it only deletes directly.
 * Direct deletes run on Dispatchers.IO, and SecurityException or IllegalArgumentException become
 * Failed.
 */
package com.soltevik.echotime.data.media

import android.app.RecoverableSecurityException
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.IntentSenderRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MediaDeleteManager {

    suspend fun startDelete(
        context: Context,
        uris: List<Uri>
    ): DeleteStartResult {
        // An empty list is rejected only here; deleteDirectOrRequestPermission has no such check,
        // so an empty list there yields DeletedDirectly.
        if (uris.isEmpty()) {
            return DeleteStartResult.Failed("删除失败，图片可能已不存在，或系统未允许删除。")
        }

        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                createAndroid11DeleteRequest(context, uris)
            }

            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                deleteAndroid10OrRequestPermission(context, uris)
            }

            else -> {
                deleteLegacy(context, uris)
            }
        }
    }

    private fun createAndroid11DeleteRequest(
        context: Context,
        uris: List<Uri>
    ): DeleteStartResult {
        return try {
            // Nothing is deleted by this call; the system removes the items only after the
            // returned request is launched and the user agrees.
            val pendingIntent = MediaStore.createDeleteRequest(
                context.contentResolver,
                uris
            )

            val request = IntentSenderRequest
                .Builder(pendingIntent.intentSender)
                .build()

            DeleteStartResult.NeedsSystemConfirmation(request)
        } catch (error: SecurityException) {
            DeleteStartResult.Failed("删除失败，图片可能已不存在，或系统未允许删除。")
        } catch (error: IllegalArgumentException) {
            DeleteStartResult.Failed("删除失败，图片可能已不存在，或系统未允许删除。")
        }
    }

    suspend fun deleteDirectOrRequestPermission(
        context: Context,
        uris: List<Uri>
    ): DeleteStartResult {
        // Unlike startDelete, API 30 and above try a direct delete here, not the system
        // delete request.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deleteAndroid10OrRequestPermission(context, uris)
        } else {
            deleteLegacy(context, uris)
        }
    }

    private suspend fun deleteAndroid10OrRequestPermission(
        context: Context,
        uris: List<Uri>
    ): DeleteStartResult = withContext(Dispatchers.IO) {
        try {
            // URIs are deleted one at a time, in order; if one throws, the loop stops and the ones
            // already deleted stay deleted even though the result reports confirmation or failure.
            uris.forEach { uri ->
                context.contentResolver.delete(uri, null, null)
            }
            DeleteStartResult.DeletedDirectly
        } catch (error: RecoverableSecurityException) {
            // RecoverableSecurityException is a SecurityException, so this catch must come before
            // the plain SecurityException one or it would never be reached. Its action intent
            // becomes the request the caller launches.
            val request = IntentSenderRequest
                .Builder(error.userAction.actionIntent.intentSender)
                .build()

            DeleteStartResult.NeedsSystemConfirmation(request)
        } catch (error: SecurityException) {
            DeleteStartResult.Failed("删除失败，图片可能已不存在，或系统未允许删除。")
        } catch (error: IllegalArgumentException) {
            DeleteStartResult.Failed("删除失败，图片可能已不存在，或系统未允许删除。")
        }
    }

    private suspend fun deleteLegacy(
        context: Context,
        uris: List<Uri>
    ): DeleteStartResult = withContext(Dispatchers.IO) {
        try {
            // Same loop as the API 29 path, but with no recoverable case: any SecurityException is
            // a plain failure.
            uris.forEach { uri ->
                context.contentResolver.delete(uri, null, null)
            }
            DeleteStartResult.DeletedDirectly
        } catch (error: SecurityException) {
            DeleteStartResult.Failed("删除失败，图片可能已不存在，或系统未允许删除。")
        } catch (error: IllegalArgumentException) {
            DeleteStartResult.Failed("删除失败，图片可能已不存在，或系统未允许删除。")
        }
    }

    private const val DELETE_FAILED_MESSAGE =
        "删除失败，图片可能已不存在，或系统未允许删除。"
}
