package com.soltevik.echotime.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.soltevik.echotime.BuildConfig
import com.soltevik.echotime.domain.rules.AboutPageRules
import com.soltevik.echotime.domain.rules.UiCopyRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EchoPlainListCard
import java.time.LocalDate

/**
 * The documents and sites of AboutPageRules, each opened in the browser.
 */
private val aboutLinks: List<Pair<String, String>> = listOf(
    AboutPageRules.PRIVACY_POLICY_LABEL to AboutPageRules.PRIVACY_POLICY_URL,
    AboutPageRules.TERMS_LABEL to AboutPageRules.TERMS_URL,
    AboutPageRules.PERSONAL_INFORMATION_LIST_LABEL to AboutPageRules.PERSONAL_INFORMATION_LIST_URL,
    AboutPageRules.THIRD_PARTY_SHARING_LIST_LABEL to AboutPageRules.THIRD_PARTY_SHARING_LIST_URL,
    AboutPageRules.SUPPORT_LABEL to AboutPageRules.SUPPORT_URL,
    AboutPageRules.COMPANY_SITE_LABEL to AboutPageRules.COMPANY_SITE_URL,
)

/**
 * 关于听见时光: the version, the links, the filing number (linked to its register) and the
 * copyright lines with this year.
 */
@Composable
internal fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val year = remember { LocalDate.now().year }
    SettingsPage(UiCopyRules.mineAboutEntryLabel(), onBack) {
        EchoPlainListCard {
            Text("版本 ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleMedium)
        }
        // Each label is used both as the visible text and as the accessibility description.
        aboutLinks.forEach { (label, url) ->
            AccessibleTextButton(
                text = label,
                contentDescription = label,
                onClick = { openInBrowser(context, url) },
                tone = AccessibleButtonTone.Secondary,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        EchoPlainListCard {
            AccessibleTextButton(
                text = AboutPageRules.BEIAN_NUMBER,
                contentDescription = AboutPageRules.BEIAN_NUMBER,
                onClick = { openInBrowser(context, AboutPageRules.BEIAN_URL) },
                tone = AccessibleButtonTone.Secondary,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(AboutPageRules.COPYRIGHT_CHINESE_LINE, style = MaterialTheme.typography.bodyMedium)
            Text(AboutPageRules.copyrightEnglishLine(year), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

private fun openInBrowser(context: Context, url: String) {
    try {
        // Only ActivityNotFoundException is caught; any other exception from startActivity still
        // reaches the click handler.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        // No browser installed: nothing to open.
    }
}
