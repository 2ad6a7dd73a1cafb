/*
 * Runs MainActivity under Robolectric to check the update dialog. Before launch, a version code
 * one above the installed one is announced, and FreshApp's rule at order 0 wraps the activity rule
 * at order 1. The test waits for the dialog shown at start and checks that Download starts a VIEW
 * intent for the APK and shows a toast. It closes the dialog, opens it again from Settings, and
 * then announces the installed code itself to get the no-update toast with no dialog.
 */
package com.gallavia.nativeapp.ui.settings

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.PackageInfoCompat
import com.gallavia.nativeapp.MainActivity
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import prism.stubs.StubServers

/** Issue 11, UI part: the update dialog at start and from Settings, against the update feed stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    private val app get() = PrismApplication.instance
    private val s get() = AppLocaleManager.strings.value
    /**
     * The installed version code, narrowed to Int. Every announcement in the test is built
     * relative to it, so the checks do not rely on a fixed build number.
     */
    private val installed get() = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)).toInt()

    @get:Rule(order = 0)
    val fresh = FreshApp { StubServers.announceUpdate(installed + 1, "9.1.0", "Faster sync") }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls against a 10 s wall-clock deadline. Each pass moves the Compose clock 50 ms and drains
     * the main looper, so that work, dialogs and toasts posted there can run. Past the deadline,
     * check throws with the given label.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            rule.mainClock.advanceTimeBy(50)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Both the text and a click action are required, so a plain label with the same text is not
     * chosen. Waiting for idle lets the next check see the click's effects.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).scrollToIt().performClick().also { rule.waitForIdle() }

    @Test
    fun newerVersionAtStartOpensTheBrowserAndSettingsChecksAgain() {
        waitFor("the startup dialog") { shown(s.updateDialogTitle) && shown("9.1.0") && shown("Faster sync") }
        click(s.updateDialogDownloadAction)
        // Robolectric records the activities started from this one. The download must have
        // produced a VIEW intent for the 9.1.0 APK.
        val browser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://updates.gallavia.example/prism-9.1.0.apk", browser.dataString)
        assertEquals(s.downloadBrowserInitiated, ShadowToast.getTextOfLatestToast())
        // The dialog stays up after Download, so Later is clicked and the test waits for it to
        // close before going to Settings.
        click(s.updateDialogLaterAction)
        waitFor("dialog closed") { !shown(s.updateDialogTitle) }

        rule.onNode(hasText(s.navSettings) and hasClickAction()).performClick()
        click(s.settingsUpdateCheck)
        waitFor("the dialog from Settings") { shown(s.updateDialogTitle) && shown("9.1.0") }
        click(s.updateDialogLaterAction)

        // An equal version code is not newer, so the Settings check shows only the no-update
        // toast.
        StubServers.announceUpdate(installed, "same", "")
        click(s.settingsUpdateCheck)
        waitFor("up-to-date toast") { ShadowToast.getTextOfLatestToast() == s.settingsUpdateNoNew }
        assertEquals(false, shown(s.updateDialogTitle))
    }
}
