package com.gallavia.nativeapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.theme.GallaViaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Initialize the player
        PlayerController.init(this)
        handleDeepLink(intent)
        
        setContent {
            // Collecting as state recomposes the whole tree with new strings whenever the locale
            // changes.
            val currentAppStrings by AppLocaleManager.strings.collectAsState()
            CompositionLocalProvider(LocalAppStrings provides currentAppStrings) {
                GallaViaTheme {
                    MainScreenContent()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of `intent` return this newest one rather
        // than the intent that first launched the activity.
        setIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Runs from both onCreate and onNewIntent, so a callback is handled whether it starts the
     * activity or reaches one already running.
     */
    private fun handleDeepLink(intent: Intent?) {
        intent?.data?.let { data ->
            if (data.scheme == "com.gallavia.nativeapp" && data.host == "login-callback") {
                AuthManager.handleOAuthCallback(data, this)
            }
        }
    }
}
