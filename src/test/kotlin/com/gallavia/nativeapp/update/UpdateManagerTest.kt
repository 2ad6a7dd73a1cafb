/*
 * Calls UpdateManager.checkForUpdates directly under Robolectric against four feed states: nothing
 * announced, the installed code plus one, the installed code itself, and the installed code minus
 * one. Only the higher code yields an UpdateInfo with the version name, notes and APK link. The
 * other three yield null.
 */
package com.gallavia.nativeapp.update

import androidx.core.content.pm.PackageInfoCompat
import com.gallavia.nativeapp.PrismApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prism.stubs.StubServers

/** checkForUpdates against the update feed stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    @Test
    fun onlyANewerVersionOnAReadableFeedIsAnUpdate() = runBlocking {
        val app = PrismApplication.instance
        StubServers.point()
        StubServers.reset()
        val installed = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)).toInt()

        assertNull(UpdateManager.checkForUpdates(app)) // nothing announced: the feed answers 404
        StubServers.announceUpdate(installed + 1, "9.1.0", "Faster sync")
        assertEquals(
            UpdateInfo("9.1.0", "Faster sync", "https://updates.gallavia.example/prism-9.1.0.apk"),
            UpdateManager.checkForUpdates(app),
        )
        // Equal codes give null too, so an update needs a strictly greater version code.
        StubServers.announceUpdate(installed, "same", "")
        assertNull(UpdateManager.checkForUpdates(app))
        StubServers.announceUpdate(installed - 1, "older", "")
        assertNull(UpdateManager.checkForUpdates(app))
    }
}
