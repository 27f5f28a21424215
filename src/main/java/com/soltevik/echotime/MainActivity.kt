/*
 * Hosts the app as a single Compose activity: after the superclass call, creation sets EchoTimeApp
 * as the whole screen content.
 */
package com.soltevik.echotime

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.soltevik.echotime.ui.EchoTimeApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EchoTimeApp()
        }
    }
}
