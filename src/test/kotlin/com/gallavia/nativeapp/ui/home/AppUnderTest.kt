package com.gallavia.nativeapp.ui.home

import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.bindPlaybackService
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.download.DownloadManager
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.service.PrismPlaybackService
import com.gallavia.nativeapp.ui.navigation.NavManager
import org.junit.rules.ExternalResource
import org.robolectric.android.controller.ServiceController
import prism.stubs.StubServers

/**
 * Runs before MainActivity starts (order it ahead of the compose rule): points the app at the stand-ins,
 * with closed pages (and a fresh database for the next test), and hands PlayerController's bind its playback service.
 */
class AppUnderTest : ExternalResource() {
    private lateinit var service: ServiceController<PrismPlaybackService>

    override fun before() {
        StubServers.point()
        StubServers.reset()
        StubServers.clearFailures()
        NavManager.closeDetail()
        NavManager.closeSeeMore()
        PlayerController::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(PlayerController, null)
        val app = PrismApplication.instance
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build())
        service = bindPlaybackService(app)
    }

    // The singletons outlive this test's application; the next test's application, whose start-up already reaches
    // the repository, must open its own database and download manager.
    override fun after() {
        service.destroy()
        StubServers.clearFailures()
        PrismDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}
