/*
 * Formats and draws one entry in the account's list of logged-in devices. accountDeviceSeenText
 * turns an epoch-millisecond last-seen time into a Chinese date and time in the phone's zone; zero
 * or a negative value gives the unknown-time line instead. AccountDeviceRow shows the title and
 * the detail. For any device that is not the current one, it adds a button that calls onRevoke.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EchoPlainListCard
import com.soltevik.echotime.ui.theme.EchoTimePalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The system zone is read once, when this top-level value is initialized. Instant needs a zone
 * before the pattern's year-to-minute fields can be formatted.
 */
private val deviceSeenFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日 H点mm分")
    .withZone(ZoneId.systemDefault())

/**
 * 0 (the server sent no time) reads as unknown.
 */
internal fun accountDeviceSeenText(lastSeenAt: Long): String =
    if (lastSeenAt > 0L) {
        "最近使用：" + deviceSeenFormatter.format(Instant.ofEpochMilli(lastSeenAt))
    } else {
        "最近使用时间未知"
    }

/**
 * One logged-in device. The current device has no 下线 button: it leaves by 退出登录.
 */
@Composable
internal fun AccountDeviceRow(
    title: String,
    detail: String,
    current: Boolean,
    onRevoke: () -> Unit,
) {
    EchoPlainListCard {
        Text(
            text = if (current) "$title（当前设备）" else title,
            style = MaterialTheme.typography.titleMedium,
            color = EchoTimePalette.textPrimary,
        )
        Text(detail, style = MaterialTheme.typography.bodyMedium, color = EchoTimePalette.textSecondary)
        // The current device gets the suffix above and no button, so this row never calls onRevoke
        // for it.
        if (!current) {
            AccessibleTextButton(
                text = "下线",
                contentDescription = "让 $title 下线",
                onClick = onRevoke,
                tone = AccessibleButtonTone.Secondary,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
