/*
 * Hosts the app's one Compose screen: the activity starts the player, sends OAuth login-callback
 * deep links to AuthManager on launch and on new intents, and wraps MainScreenContent in the
 * current localized strings and the theme. MainScreenContent keeps the selected tab and
 * full-player visibility as local state and reads open detail and see-more pages from NavManager
 * flows. An open detail page is shown instead of see-more, and see-more instead of the tab screen.
 * The mini player floats over that content, while the full player modal and a startup update
 * dialog are drawn above everything.
 */
package com.gallavia.nativeapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.components.BottomNavBar
import com.gallavia.nativeapp.ui.components.FullPlayerModal
import com.gallavia.nativeapp.ui.components.MiniPlayerBar
import com.gallavia.nativeapp.ui.components.NavTab
import com.gallavia.nativeapp.ui.components.UpdateDialog
import com.gallavia.nativeapp.ui.navigation.NavManager
import com.gallavia.nativeapp.ui.screens.ExploreScreen
import com.gallavia.nativeapp.ui.screens.HomeScreen
import com.gallavia.nativeapp.ui.screens.LibraryScreen
import com.gallavia.nativeapp.ui.screens.PlaylistDetailScreen
import com.gallavia.nativeapp.ui.screens.SeeMoreScreen
import com.gallavia.nativeapp.ui.screens.SettingsScreen
import com.gallavia.nativeapp.ui.theme.GallaViaTheme
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.update.UpdateInfo
import com.gallavia.nativeapp.update.UpdateManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Initialize the player
        PlayerController.init(this)
        // Covers a callback delivered with the launch intent; onNewIntent handles callbacks
        // delivered to this existing instance.
        handleDeepLink(intent)
        
        setContent {
            // Collecting as state recomposes the tree with the new strings whenever
            // AppLocaleManager.strings emits, so a language change applies without recreating the
            // activity.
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
        // Replaces the stored intent so later reads of intent return the callback rather than the
        // original launch intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        // Intents with no data URI, or with any other scheme or host, are ignored.
        intent?.data?.let { data ->
            if (data.scheme == "com.gallavia.nativeapp" && data.host == "login-callback") {
                AuthManager.handleOAuthCallback(data, this)
            }
        }
    }
}

@Composable
fun MainScreenContent() {
    val context = LocalContext.current
    // Plain remember is not saved across activity recreation, so the tab returns to HOME and the
    // full player starts hidden.
    val activeTab = remember { mutableStateOf(NavTab.HOME) }
    val isFullPlayerVisible = remember { mutableStateOf(false) }
    val activeDetail by NavManager.activeDetail.collectAsState()
    val activeSeeMore by NavManager.activeSeeMore.collectAsState()

    val startupUpdate = remember { mutableStateOf<UpdateInfo?>(null) }

    // The Unit key runs the check once while this composable stays composed; a null result leaves
    // no dialog.
    LaunchedEffect(Unit) {
        val info = UpdateManager.checkForUpdates(context)
        if (info != null) {
            startupUpdate.value = info
        }
    }

    // Enabled only while something is open, so otherwise the system's default back action runs.
    // Each press closes one layer in this order: full player, then detail, then see-more; with
    // both detail and see-more open, the first press closes detail and the second closes see-more.
    BackHandler(
        enabled = isFullPlayerVisible.value || activeDetail != null || activeSeeMore != null
    ) {
        if (isFullPlayerVisible.value) {
            isFullPlayerVisible.value = false
        } else if (activeDetail != null) {
            NavManager.closeDetail()
        } else if (activeSeeMore != null) {
            NavManager.closeSeeMore()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(PureOled)) {
        // Choosing a tab closes any detail or see-more page first, because those pages render in
        // place of the tab screens and would otherwise hide the chosen tab.
        Scaffold(
            containerColor = PureOled,
            bottomBar = {
                BottomNavBar(
                    currentTab = activeTab.value,
                    onTabSelected = {
                        NavManager.closeDetail()
                        NavManager.closeSeeMore()
                        activeTab.value = it
                    }
                )
            }
        ) { innerPadding ->
            // The main screen content container
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // Render the active detail/see-more page if open, otherwise the selected tab screen
                if (activeDetail != null) {
                    PlaylistDetailScreen(
                        data = activeDetail!!,
                        onBack = { NavManager.closeDetail() }
                    )
                } else if (activeSeeMore != null) {
                    SeeMoreScreen(
                        data = activeSeeMore!!,
                        onBack = { NavManager.closeSeeMore() }
                    )
                } else {
                    // Normal tab screens
                    when (activeTab.value) {
                        NavTab.HOME -> HomeScreen()
                        NavTab.EXPLORE -> ExploreScreen()
                        NavTab.LIBRARY -> LibraryScreen()
                        NavTab.SETTINGS -> SettingsScreen()
                    }
                }

                // Floating Mini Player Bar positioned between the main stage and bottom Nav
                MiniPlayerBar(
                    onExpandClick = { isFullPlayerVisible.value = true },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp)
                )
            }
        }

        // Full Player Modal layered above everything
        if (isFullPlayerVisible.value) {
            // Placed after the Scaffold in the same Box, so it draws over the nav bar and mini
            // player.
            FullPlayerModal(
                onDismiss = { isFullPlayerVisible.value = false }
            )
        }

        // Dismissing clears the state, so the dialog does not return until a new composition runs
        // the check again.
        startupUpdate.value?.let { info ->
            UpdateDialog(
                updateInfo = info,
                onDismiss = { startupUpdate.value = null }
            )
        }
    }
}
