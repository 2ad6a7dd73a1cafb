/*
 * Resets the app's process-wide state before MainActivity starts, so each test begins from a fresh
 * app. Stub servers are pointed at and emptied. Cached singletons are cleared so they are rebuilt.
 * A test WorkManager and English are set, and the playback service is bound. The optional
 * beforeStart hook runs last, after all of that setup. After the test, the user is signed out and
 * the bound service is destroyed.
 */
package com.gallavia.nativeapp.ui.settings

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performScrollTo
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.bindPlaybackService
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.auth.UserSession
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.data.settings.AppLanguage
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.settings.SettingsManager
import com.gallavia.nativeapp.download.DownloadManager
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.service.PrismPlaybackService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.android.controller.ServiceController
import prism.stubs.StubServers

/**
 * Before MainActivity starts: the stand-ins, singletons of an earlier test forgotten, a test WorkManager,
 * the playback service PlayerController binds to, English. After: signed out.
 */
class FreshApp(private val beforeStart: () -> Unit = {}) : ExternalResource() {
    // Held from before() so after() can destroy the same service it bound.
    private lateinit var service: ServiceController<PrismPlaybackService>

    @Suppress("UNCHECKED_CAST")
    override fun before() {
        val app = PrismApplication.instance
        StubServers.point()
        StubServers.reset()
        // Nulling each class's static INSTANCE field makes the next getInstance build a new object
        // against the fresh state.
        for (c in listOf(PrismDatabase::class.java, DownloadManager::class.java, SettingsManager::class.java)) {
            c.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        // Clearing the controller makes waits that check this field hold until the new service
        // binding below sets it again.
        PlayerController::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(PlayerController, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build())
        // Prefs and the current user are nulled by reflection before init, so AuthManager reloads
        // from storage and no earlier session carries over.
        AuthManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        (AuthManager::class.java.getDeclaredField("_currentUser").apply { isAccessible = true }.get(null)
            as MutableStateFlow<UserSession?>).value = null
        AuthManager.init(app)
        AppLocaleManager.setLanguage(app, AppLanguage.ENGLISH)
        // Binding happens after the state resets, so the service starts against them.
        service = bindPlaybackService(app)
        beforeStart()
    }

    override fun after() {
        // Sign-out runs before the service is destroyed.
        runBlocking { AuthManager.signOut() }
        service.destroy()
    }
}

/** Scrolls the node into view where it sits in a scrolling list; dialogs and sheets' fixed parts have none. */
fun SemanticsNodeInteraction.scrollToIt() = apply { runCatching { performScrollTo() } }
