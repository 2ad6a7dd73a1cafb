/*
 * Drives the Settings tab and its account sheet through MainActivity, checking the results in the
 * stub servers, the database, SharedPreferences, WorkManager and toasts. FreshApp runs first
 * (order 0) so each test starts signed out, in English, with empty servers. Small helpers find
 * clickable nodes by text, scroll them into view, click or type, and wait for idle. waitFor
 * advances the compose clock and the main looper until a condition holds. The tests cover
 * two-account sign-up, sign-in and sync; password reset, the browser sign-in and guest mode;
 * settings persistence; and storage clearing.
 */
package com.gallavia.nativeapp.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import com.gallavia.nativeapp.MainActivity
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.auth.AuthResult
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.data.settings.AppLanguage
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.settings.AudioQuality
import com.gallavia.nativeapp.data.settings.SettingsManager
import com.gallavia.nativeapp.data.sync.CloudSyncManager
import com.gallavia.nativeapp.model.Track
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import prism.stubs.StubServers

/** Issue 16: the Settings tab and the account sheet, through MainActivity's composition and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app get() = PrismApplication.instance
    private val s get() = AppLocaleManager.strings.value
    /**
     * This is the same preferences file that SettingsManager persists to, read directly in the
     * test for the auto-download flag.
     */
    private val prefs get() = app.getSharedPreferences("prism_settings", Context.MODE_PRIVATE)

    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is 10 s of real time. Each pass advances the compose main clock 50 ms and
        // runs all pending main-looper tasks.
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
     * Several nodes can share a label, such as a tab and its submit button, so the last clickable
     * one is used.
     */
    private fun button(text: String): SemanticsNodeInteraction = rule.onAllNodes(hasText(text) and hasClickAction()).onLast()
    private fun click(text: String) = button(text).scrollToIt().performClick().also { rule.waitForIdle() }
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).scrollToIt().performTextInput(value)
    private fun toast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    private fun openSettings() {
        rule.onNode(hasText(s.navSettings) and hasClickAction()).performClick()
        rule.waitForIdle()
    }

    private fun signOutFromScreen() {
        click(s.authSignOutTab)
        // The second click hits the confirmation that the first one opens.
        click(s.authSignOutTab) // the confirmation
        waitFor("signed out") { AuthManager.currentUser.value == null && shown(s.authOfflineFallbackTitle) }
    }

    private fun signedIn(email: String, name: String) =
        waitFor("$email on screen") { AuthManager.currentUser.value?.email == email && shown(name) && shown(email) }

    @Test
    fun signUpSignInSyncAndSignOutWithTwoAccounts() {
        openSettings()
        click(s.authSignInTab)
        rule.onAllNodes(hasText(s.authSignUpTab) and hasClickAction()).onFirst().performClick()
        type(s.authNameHint, "Ana")
        type(s.authEmailHint, "ana@example.com")
        type(s.authPasswordHint, "secret1")
        click(s.authSignUpTab)
        signedIn("ana@example.com", "Ana")
        // The sign-up must create a profile row on the server with the name typed into the form.
        assertEquals("Ana", StubServers.rows("profiles").single { it["email"] == "ana@example.com" }["display_name"])
        signOutFromScreen()
        waitFor("logout request") { StubServers.requests("auth-backend.example").any { it.startsWith("POST") && "/auth/v1/logout" in it } }

        // Checks before anything is sent, then the server's answer to a wrong password.
        click(s.authSignInTab)
        type(s.authEmailHint, "ana@example.com")
        click(s.authSignInTab)
        assertTrue(shown("Please fill in all fields"))
        // With the password empty, the form stops the attempt before any password-grant request is
        // sent.
        assertFalse(StubServers.requests("auth-backend.example").any { "grant_type=password" in it })
        type(s.authPasswordHint, "wrong1")
        click(s.authSignInTab)
        // This message comes back from the server's reply to the wrong password, not from the
        // form's own checks.
        waitFor("wrong password message") { shown("Correo electrónico o contraseña incorrectos.") }

        // The second account: signed up in the sheet (the fields keep what was typed), then its library
        // arrives from another device on "sync now".
        rule.onAllNodes(hasText(s.authSignUpTab) and hasClickAction()).onFirst().performClick()
        type(s.authNameHint, "Bob")
        // The email and password fields still hold the first account's text, so they are cleared
        // before typing.
        clearAndType(s.authEmailHint, "bob@example.com")
        clearAndType(s.authPasswordHint, "secret2")
        click(s.authSignUpTab)
        signedIn("bob@example.com", "Bob")
        val bobId = AuthManager.currentUser.value!!.userId
        waitFor("Bob's first sync") {
            !CloudSyncManager.isSyncing.value && StubServers.requests("prism-sync.example").any { "user_library?user_id=eq.$bobId" in it }
        }
        val bob = AuthManager.currentUser.value!!
        val song = TrackEntity.fromTrack(Track(id = "song5", title = "Satellite Hearts", artist = "Nova Arcade", album = "Satellite Hearts", artworkUrl = "", streamUrl = ""))
        // This uploads straight to the sync server, as another device would, so the next step must
        // pull it into the local database.
        CloudSyncManager.uploadLibraryTracks(bob.accessToken, bob.userId, listOf(song))
        click(s.cloudBackupSyncAction)
        toast(s.cloudBackupSuccessMsg)
        // "Sync now" must have stored song5 locally, shown by the track DAO finding it.
        assertTrue(runBlocking { PrismDatabase.getInstance(app).trackDao().getTrackById("song5") } != null)
        assertTrue(shown(s.cloudBackupSynced))
        signOutFromScreen()

        // The first account again, with its right password.
        click(s.authSignInTab)
        type(s.authEmailHint, "ana@example.com")
        type(s.authPasswordHint, "secret1")
        click(s.authSignInTab)
        signedIn("ana@example.com", "Ana")
        // The first account's sync after sign-in uploads the device library, which now holds song5
        // from the second account's sync.
        waitFor("Ana's sync uploads the device library") {
            StubServers.rows("user_library").any { it["user_id"] == AuthManager.currentUser.value?.userId && it["track_id"] == "song5" }
        }
    }

    private fun clearAndType(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).scrollToIt().run { performTextClearance(); performTextInput(value) }

    @Test
    fun resetPasswordWithTheEmailedCodeGoogleAndGuest() {
        runBlocking {
            // The account is created and signed out directly, so the screen starts signed out with
            // an existing account.
            assertTrue(AuthManager.signUp("ana@example.com", "secret1", "Ana", "en") is AuthResult.Success)
            AuthManager.signOut()
        }
        openSettings()
        click(s.authSignInTab)
        click(s.authGoogleAction)
        val google = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, google.action)
        // The sign-in opens a browser intent whose URL must start with the authorize endpoint and
        // the app's redirect; the state value after it varies.
        val redirect = "${StubServers.base()}/auth-backend.example/auth/v1/authorize?provider=google&redirect_to=com.gallavia.nativeapp%3A%2F%2Flogin-callback%3Fstate%3D"
        assertTrue(google.dataString, google.dataString!!.startsWith(redirect))
        click(s.authGuestAction)
        waitFor("sheet closed") { !shown(s.authAccountTitle) }

        click(s.authSignInTab)
        click(s.authForgotPassAction)
        type(s.authEmailHint, "ana@example.com")
        click(s.authSendResetAction)
        waitFor("code tab") { shown("Recovery instructions sent! Check your email inbox.") && shown(s.authResetTokenHint) }
        type(s.authResetTokenHint, "123")
        type(s.authNewPassHint, "newpass1")
        click(s.authFinishResetAction)
        // A three-digit code fails the form's six-digit rule, and no verify request is sent.
        assertTrue(shown("The code must have 6 digits"))
        assertFalse(StubServers.requests("auth-backend.example").any { "/auth/v1/verify" in it })
        // The real code is read from the stub server for this email.
        clearAndType(s.authResetTokenHint, StubServers.recoveryCode("ana@example.com"))
        click(s.authFinishResetAction)
        signedIn("ana@example.com", "Ana")
        runBlocking {
            AuthManager.signOut()
            // Signing in with the new password proves the reset changed it on the server.
            assertTrue(AuthManager.signIn("ana@example.com", "newpass1") is AuthResult.Success)
        }
    }

    @Test
    fun languageQualityNormalizationAndAutoDownloadStay() {
        openSettings()
        click(AppLanguage.SPANISH.displayName)
        waitFor("every tab in Spanish") { shown("Ajustes") && shown("Inicio") && shown("Biblioteca") }
        click("Alta")
        rule.onNode(hasText("Normalización de volumen") and isToggleable()).scrollToIt().performClick()
        rule.onNode(hasText("Descargar automáticamente toda la biblioteca") and isToggleable()).scrollToIt().performClick()
        rule.waitForIdle()

        // A restart reads them back.
        val restarted = SettingsManager(app)
        assertEquals(AudioQuality.HIGH, restarted.downloadQuality.value)
        assertFalse(restarted.audioNormalization.value)
        // Re-initialising AppLocaleManager reads the stored language back.
        AppLocaleManager.init(app)
        assertEquals(AppLanguage.SPANISH, AppLocaleManager.currentLanguage.value)
        assertTrue(prefs.getBoolean("auto_download_all_library", false))

        runBlocking { app.repository.saveTrack(Track(id = "song3", title = "Neon Static", artist = "Nova Arcade", album = "Neon Static", artworkUrl = "", streamUrl = "")) }
        // With auto-download on, saving a track must enqueue exactly one unique work named after
        // its id.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download_song3").get()
        assertEquals(1, work.size)
    }

    @Test
    fun storageFiguresClearCacheAndClearDownloads() {
        val cached = File(app.cacheDir, "covers/cover1.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000)) }
        val music = File(app.filesDir, "prism_music/song1.prism").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(132_344)) }
        val dao = PrismDatabase.getInstance(app).trackDao()
        runBlocking {
            app.repository.saveTrack(Track(id = "song1", title = "Marea Alta", artist = "Los Faroles", album = "Noches de Cobre", artworkUrl = "", streamUrl = ""))
            // Marking the track offline with the file's path and size makes it count toward the
            // music figure.
            dao.markAsOffline("song1", music.path, music.length(), null)
        }
        openSettings()
        // 132 344 bytes ÷ 1024 ≈ 129.2, shown as "129 KB".
        waitFor("music figure") { shown("129 KB") }

        click(s.settingsClearCache)
        toast(s.settingsCacheCleared)
        assertFalse(cached.exists())
        // Clearing the cache deletes the cover file but leaves downloaded music in place.
        assertTrue(music.exists())

        click(s.settingsClearOffline)
        toast(s.settingsOfflineCleared)
        assertFalse(music.exists())
        // Clearing downloads deletes the file and also resets the track's offline flag in the
        // database.
        assertFalse(runBlocking { dao.getTrackById("song1") }!!.isOffline)
        assertFalse(app.repository.isTrackDownloaded("song1"))
        waitFor("music figure cleared") { !shown("129 KB") }
    }
}
