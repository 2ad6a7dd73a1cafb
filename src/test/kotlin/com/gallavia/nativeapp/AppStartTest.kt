/*
 * These Robolectric UI tests start MainActivity under the AppUnderTest rule. One test walks the
 * four bottom tabs, then stacks a see-more page and a detail page through NavManager and checks
 * that each back press closes the topmost page first. The other test hands sign-in callback
 * intents to the activity, once as its starting intent and once while it runs. It then polls
 * AuthManager until the expected account is reported.
 */
package com.gallavia.nativeapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.ui.home.AppUnderTest
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import com.gallavia.nativeapp.ui.navigation.NavManager
import com.gallavia.nativeapp.ui.navigation.SeeMoreData
import com.gallavia.nativeapp.ui.navigation.SeeMoreType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import prism.stubs.StubServers

/** The app started as the README's start command starts it: the tabs, the pages over them and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * The lower order makes AppUnderTest the outer rule, so its setup runs before the activity
     * launches and its teardown runs after the activity ends.
     */
    @get:Rule(order = 0) val host = AppUnderTest()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Back presses go through the activity's OnBackPressedDispatcher on the UI thread, the same
     * dispatcher a system back press reaches.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun walksTheTabsAndClosesPagesInOrder() {
        // Texts come from the current locale's strings, so the assertions hold in whichever
        // language AppLocaleManager starts in.
        val s = AppLocaleManager.strings.value
        rule.onNodeWithText(s.navExplore).performClick()
        rule.onNodeWithText(s.exploreChartsTitle).assertExists()
        rule.onNodeWithText(s.navLibrary).performClick()
        rule.onNodeWithText(s.libraryTitle).assertExists()
        rule.onNodeWithText(s.navSettings).performClick()
        // The settings title can match more than one node, where onNodeWithText would fail, so the
        // first match is taken.
        rule.onAllNodesWithText(s.settingsTitle).onFirst().assertExists()
        rule.onNodeWithText(s.navHome).performClick()
        rule.onNodeWithText(s.recommendedArtists).assertExists()

        // Both pages open in one UI-thread block, so the detail sits above the see-more page
        // before anything is drawn.
        rule.runOnUiThread {
            NavManager.openSeeMore(SeeMoreData(title = "All the albums", type = SeeMoreType.ALBUMS))
            NavManager.openDetail(DetailScreenData(id = "detail-1", title = "Glass Coast", isAlbum = true))
        }
        rule.onAllNodesWithText("Glass Coast").onFirst().assertExists()
        // The first back must clear only activeDetail and leave the see-more page showing; the
        // second clears activeSeeMore and returns to the home content.
        back()
        rule.waitForIdle()
        assertNull(NavManager.activeDetail.value)
        rule.onNodeWithText("All the albums").assertExists()
        back()
        rule.waitForIdle()
        assertNull(NavManager.activeSeeMore.value)
        rule.onNodeWithText(s.recommendedArtists).assertExists()
    }
}

/** The Google sign-in callback reaches the account whether it starts the activity or arrives while it runs. */
@RunWith(RobolectricTestRunner::class)
class LoginCallbackTest {
    @get:Rule val host = AppUnderTest()

    /**
     * The state query comes from AuthManager.newOAuthState(), so the callback matches a sign-in
     * the app started. The token fragment after # is built by StubServers for the given email and
     * name.
     */
    private fun callback(email: String, name: String) = Intent(
        Intent.ACTION_VIEW, Uri.parse("com.gallavia.nativeapp://login-callback?state=${AuthManager.newOAuthState()}#" + StubServers.oauthFragment(email, name))
    )

    /**
     * Polls for up to 20 seconds. Each round advances the paused main looper by 10 ms so posted
     * sign-in work can run, and the real sleep gives background work time; the final assert
     * reports the last email seen.
     */
    private fun waitFor(email: String) {
        val end = System.currentTimeMillis() + 20_000
        while (AuthManager.currentUser.value?.email != email && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        assertEquals(email, AuthManager.currentUser.value?.email)
    }

    @Test
    fun signsInFromTheStartingIntentAndFromANewOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, callback("ana@example.com", "Ana")).setup()
        waitFor("ana@example.com")
        // newIntent delivers the second callback to the running activity, and the signed-in
        // account must switch from Ana to Luis.
        activity.newIntent(callback("luis@example.com", "Luis"))
        waitFor("luis@example.com")
    }
}
