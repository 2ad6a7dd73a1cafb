/*
 * Two Robolectric test classes check AppLocaleManager. The first runs MainActivity inside the
 * AppUnderTest rule and switches language while the app runs, checking the visible home texts. It
 * also checks that the stored choice outlives a later init. The second has no activity and checks
 * that init picks Spanish or English strings from the default locale when no choice is stored.
 * Both change Locale's default, and each @After puts back the value captured when the file loads.
 */
package com.gallavia.nativeapp.data.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.gallavia.nativeapp.MainActivity
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.ui.home.AppUnderTest
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private val deviceLocale: Locale = Locale.getDefault()

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h2000dp")
class AppLocaleManagerTest {
    // Order 0 makes AppUnderTest the outer rule, so it is set up before the compose rule launches
    // MainActivity and torn down after it.
    @get:Rule(order = 0)
    val host = AppUnderTest()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun restoreLocale() = Locale.setDefault(deviceLocale)

    @Test
    fun setLanguageRetextsTheAppAndTheStoredChoiceSurvivesInit() {
        val app = ApplicationProvider.getApplicationContext<PrismApplication>()

        AppLocaleManager.setLanguage(app, AppLanguage.ENGLISH)
        // Home screen texts read through renamed fields (songsOfYourMix, playlistsYoullLove).
        rule.onNodeWithText("Songs from your mix").assertExists()
        rule.onNodeWithText("Playlists you'll love").assertExists()

        // The activity is not restarted between the English and Spanish checks, so the Spanish
        // texts must come from the running composition recomposing.
        AppLocaleManager.setLanguage(app, AppLanguage.SPANISH)
        rule.onNodeWithText("Canciones de tu mix").assertExists()
        rule.onNodeWithText("Playlists que amarás").assertExists()

        // A new start on an English device keeps the stored Spanish choice.
        Locale.setDefault(Locale.ENGLISH)
        // The default locale is now English, yet the SPANISH stored by setLanguage above must win
        // over it.
        AppLocaleManager.init(app)
        assertEquals(AppLanguage.SPANISH, AppLocaleManager.currentLanguage.value)
        rule.onNodeWithText("Canciones de tu mix").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppLocaleManagerDeviceLanguageTest {
    @After
    fun restoreLocale() = Locale.setDefault(deviceLocale)

    @Test
    fun withoutAStoredChoiceInitFollowsTheDeviceLanguage() {
        val app = ApplicationProvider.getApplicationContext<PrismApplication>()

        // Mexican Spanish is expected to give spanishStrings, so the match is on the language
        // whatever the region.
        Locale.setDefault(Locale("es", "MX"))
        AppLocaleManager.init(app)
        assertEquals(spanishStrings, AppLocaleManager.strings.value)

        // German is expected to give englishStrings, the result for a language outside the two
        // shown.
        Locale.setDefault(Locale.GERMAN)
        AppLocaleManager.init(app)
        assertEquals(englishStrings, AppLocaleManager.strings.value)
    }
}
