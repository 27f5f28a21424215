/*
 * Hosts the media picker. It parses the launching intent into a request and shows a privacy
 * consent screen until consent is stored. After that it shows a fallback message when the request
 * is null, or the picker screen otherwise. The result defaults to canceled, and only the picker's
 * done path sets OK with the intent the view model's deliver callback returns.
 */
package com.soltevik.echotime.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.data.privacy.PrivacyConsentStore
import com.soltevik.echotime.ui.theme.EchoTimeTheme

class MediaPickerActivity : ComponentActivity() {
    private val model: MediaPickerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = MediaPickerRequest.parse(intent)
        // Set canceled up front so closing, back navigation and the fallback path all report a
        // cancellation without setting a result themselves.
        setResult(RESULT_CANCELED)
        setContent {
            PreserveMediaCustomActionOrder()
            EchoTimeTheme {
                // Seeded once from the store; remember keeps it across recompositions, and
                // onAccept flips it so the screen switches without reading the store again.
                var consentAccepted by remember { mutableStateOf(PrivacyConsentStore.isAccepted(this)) }
                if (!consentAccepted) {
                    PrivacyConsentScreen(
                        onAccept = {
                            PrivacyConsentStore.accept(this)
                            consentAccepted = true
                        },
                    )
                } else if (request == null) {
                    // Reached when parse returned null for the launching intent.
                    Column(Modifier.safeDrawingPadding().padding(20.dp)) {
                        Text("仅支持选择图片或视频")
                        TextButton(onClick = ::finish) {
                            Text("关闭")
                        }
                    }
                } else {
                    MediaPickerScreen(
                        model = model,
                        request = request,
                        onClose = ::finish,
                        onDone = {
                            model.deliver(request) { result ->
                                setResult(RESULT_OK, result)
                                // The OK result is set before finishing so the caller receives the
                                // delivered intent instead of the earlier cancellation.
                                finish()
                            }
                        },
                    )
                }
            }
        }
    }
}
