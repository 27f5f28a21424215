package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton

/**
 * The menu of a photo list: batch notes for its unnoted photos, and the search for black photos
 * among them.
 */
@Composable
internal fun PhotoListMenu(onBatch: () -> Unit, onBlackPhotos: () -> Unit, onFilter: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        AccessibleTextButton("更多", "更多操作", onClick = { expanded = true }, tone = AccessibleButtonTone.Secondary)
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = batchRecognizeText, onClick = { expanded = false; onBatch() })
            DropdownMenuItem(text = findBlackImagesText, onClick = { expanded = false; onBlackPhotos() })
            DropdownMenuItem(text = { Text("筛选") }, onClick = { expanded = false; onFilter() })
        }
    }
}

/**
 * The batch dialog of the photo home, over whichever page is shown; its login and billing buttons
 * lead to those pages.
 */
@Composable
internal fun PhotoBatchHost(state: EchoTimeUiState, viewModel: EchoTimeViewModel, navController: NavController) {
    PhotoBatchDialog(
        viewModel.batchRuntime.photoBatch,
        onLogin = { navController.navigate("login") },
        onBuy = { navController.navigate(BillingStorefront.Entitlements.route) },
        onRecharge = { navController.navigate(BillingStorefront.TimePoints.route) },
        onSingle = { navController.navigate(photoRoute("detail", PHOTO_SOURCE_ALL, PHOTO_SOURCE_ALL, it.photoKey)) },
        photos = state.allPhotos,
        speech = state.photoSpeechSettings,
    )
}

/** 查找全黑图片: the scan the photo list's menu has opened; deleting goes through the app's delete flow. */
internal fun NavGraphBuilder.blackPhotoRoutes(navController: NavController, state: EchoTimeUiState, viewModel: EchoTimeViewModel) {
    composable("blackPhotos") {
        val requestDelete = LocalRequestDelete.current
        BlackPhotoScreen(
            viewModel, state.allPhotos, state.photoSpeechSettings,
            onBack = { navController.popBackStack() },
            onLogin = { navController.navigate("login") },
            onBuy = { navController.navigate(BillingStorefront.Entitlements.route) },
            onRecharge = { navController.navigate(BillingStorefront.TimePoints.route) },
            onDelete = { photos -> requestDelete(photoDeleteCandidate(photos)) },
        )
    }
}
