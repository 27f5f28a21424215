/*
 * Renders the funding part of a photo batch screen from a PhotoBatchBudget: a summary of quota and
 * time points, and the buttons that start, retry or recharge. Both start buttons report back
 * through onStart as a pair of image count and points to spend. KeepBatchScreenOn holds the view's
 * keep-screen-on flag while active, and PhotoBatchKeepAwake drives it from the controller's state
 * flow. BatchSurface shows content inline or inside a dialog.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.soltevik.echotime.domain.rules.PhotoBatchBudget
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton

@Composable
fun PhotoBatchFundingSummary(budget: PhotoBatchBudget) {
    // Zero points needed means quota alone covers the batch, and quotaOnlyCount picks between the
    // quota-use text and the free text.
    if (budget.pointsNeeded == 0) {
        Text(
            if (budget.quotaOnlyCount > 0) "剩余 ${budget.remainingQuota} 次，本次使用 ${budget.quotaOnlyCount} 次"
            else "本次识别免费",
        )
    } else {
        Text(
            if (budget.remainingQuota > 0) "剩余 ${budget.remainingQuota} 次，另需 ${budget.pointsNeeded} 时光点"
            else "识别次数已用完",
        )
        if (budget.remainingQuota == 0) Text("本次需 ${budget.pointsNeeded} 时光点")
        val available = budget.availablePoints
        if (available != null) {
            // Only a positive shortfall is appended, so a missingPoints of null, zero or below
            // adds nothing.
            val missing = budget.missingPoints?.takeIf { it > 0 }
            Text("时光点余额 $available" + missing?.let { "，还差 $it" }.orEmpty())
        } else {
            Text("暂时无法读取时光点余额，请重试。")
        }
    }
}

@Composable
fun PhotoBatchFundingActions(
    budget: PhotoBatchBudget,
    ready: Boolean,
    busy: Boolean,
    onStart: (Int, Int) -> Unit,
    onRetry: () -> Unit,
    onRecharge: () -> Unit,
    reviewOnly: Boolean = false,
) {
    val actionName = if (reviewOnly) "复核" else "识别"
    // The branches are checked in order: full funding, then an unread balance (retry), then a
    // review needing over 500 points (text only), then recharge.
    if (budget.canFundAll) {
        val primaryLabel =
            if (budget.pointsNeeded == 0) "开始$actionName"
            else "使用 ${budget.pointsNeeded} 时光点$actionName" + if (budget.remainingQuota > 0) "全部" else ""
        AccessibleTextButton(
            primaryLabel,
            primaryLabel,
            onClick = { onStart(budget.count, budget.pointsNeeded) },
            modifier = Modifier.fillMaxWidth(),
            enabled = ready,
        )
    } else if (budget.availablePoints == null) {
        AccessibleTextButton("重试", "重试", onClick = onRetry, enabled = !busy)
    } else if (reviewOnly && budget.pointsNeeded > 500) {
        Text("本次时光点用量过多，请减少图片。")
    } else {
        AccessibleTextButton("充值时光点", "充值时光点", onClick = onRecharge, modifier = Modifier.fillMaxWidth(), enabled = !busy)
    }
    // This secondary option starts only the quota-covered images with 0 points, so it appears only
    // when points are needed and some images fit the quota.
    if (budget.pointsNeeded > 0 && budget.quotaOnlyCount > 0) {
        val quotaLabel =
            if (reviewOnly) "仅用次数复核 ${budget.quotaOnlyCount} 张"
            else "仅用次数$actionName"
        AccessibleTextButton(
            quotaLabel,
            quotaLabel,
            onClick = { onStart(budget.quotaOnlyCount, 0) },
            modifier = Modifier.fillMaxWidth(),
            enabled = ready,
            tone = AccessibleButtonTone.Secondary,
        )
    }
}

@Composable
fun KeepBatchScreenOn(active: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, active) {
        // The earlier flag is restored on dispose, which also runs when view or active changes, so
        // the flag never stays set after the effect ends.
        val previous = view.keepScreenOn
        if (active) view.keepScreenOn = true
        onDispose { view.keepScreenOn = previous }
    }
}

@Composable
fun PhotoBatchKeepAwake(controller: PhotoBatchController) {
    // The screen stays on only while the batch runs in the foreground, with no pause requested and
    // background running not allowed.
    val batchState by controller.state.collectAsState()
    KeepBatchScreenOn(
        active =
            batchState.running &&
                batchState.foreground &&
                !batchState.pauseRequested &&
                !batchState.backgroundAllowed,
    )
}

@Composable
internal fun BatchSurface(
    embedded: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (embedded) {
        content()
    } else {
        // With the platform default width turned off, the dialog can size itself to its content.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) { content() }
    }
}
