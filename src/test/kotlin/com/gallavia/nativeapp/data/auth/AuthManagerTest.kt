/*
 * These Robolectric tests drive AuthManager through sign-up, sign-in, session restore and refresh,
 * sign-out, password reset and the Google callback, all against StubServers. Before each test, the
 * PrismDatabase singleton and AuthManager's private state are cleared by reflection, StubServers
 * is pointed at and reset, and init reads the stored session again. Teardown restores the server
 * address and signs out. The helpers poll with real sleeps, because refresh and sync complete in
 * the background.
 */
package com.gallavia.nativeapp.data.auth

import android.net.Uri
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.data.sync.CloudSyncManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prism.stubs.StubServers

/** The account jobs through AuthManager as PrismApplication initialises it, against the auth and email stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    /**
     * This is a getter, so each use reads the PrismApplication of the current test.
     */
    private val app get() = PrismApplication.instance

    /** A new process: AuthManager forgets its state and init reads the stored session again. */
    @Suppress("UNCHECKED_CAST")
    private fun restart() {
        // Nulling prefs and the _currentUser flow makes init start from nothing, as a fresh
        // process would. The names must match AuthManager's private fields, or getDeclaredField
        // throws.
        AuthManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        (AuthManager::class.java.getDeclaredField("_currentUser").apply { isAccessible = true }.get(null)
            as MutableStateFlow<UserSession?>).value = null
        AuthManager.init(app)
    }

    /**
     * Checks before the deadline, so a condition already true passes at once; otherwise it polls
     * every 20 ms and fails with the given label after 10 seconds.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Counts the GET requests to the sync host that mention user_library; each library sync after
     * a sign-in adds one.
     */
    private fun libraryFetches() = StubServers.requests("prism-sync.example").count { it.startsWith("GET") && "user_library" in it }

    @Before
    fun setUp() {
        // Drops the database singleton so this test's application opens its own database.
        PrismDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        StubServers.point()
        StubServers.reset()
        restart() // the AuthManager object outlives the application of an earlier test in this JVM
    }

    @After
    fun tearDown() = runBlocking {
        // Puts the server address back in case the test left it pointing where nothing answers.
        System.setProperty(StubServers.SETTING, StubServers.base())
        AuthManager.signOut() // the next test's application then starts no sync of its own
    }

    @Test
    fun signUpSignInRestartRefreshResetAndSignOut() = runBlocking {
        // The email is trimmed and lowercased before use, and the "es" language gives Ana a
        // Spanish welcome email.
        val ana = AuthManager.signUp(" Ana@Example.com ", "secret1", "Ana", "es") as AuthResult.Success
        assertEquals("ana@example.com", AuthManager.currentUser.value!!.email)
        assertTrue(AuthManager.isLoggedIn)
        AuthManager.signOut()
        // An empty display name falls back to the local part of the address, as the "Welcome to
        // Prism, bob!" subject below shows.
        assertTrue(AuthManager.signUp("bob@example.com", "secret2", "", "en") is AuthResult.Success)
        AuthManager.signOut()
        // With confirmation required, signUp returns an error that carries the activation message,
        // signs nobody in and sends no welcome, so only two emails are listed.
        StubServers.requireEmailConfirmation(true)
        assertEquals(
            "Account created. Please check your email to activate.",
            (AuthManager.signUp("cleo@example.com", "secret3", "Cleo", "en") as AuthResult.Error).message,
        )
        assertNull(AuthManager.currentUser.value)
        assertEquals(
            listOf("ana@example.com" to "¡Bienvenido a Prism, Ana!", "bob@example.com" to "Welcome to Prism, bob!"),
            StubServers.sentEmails().map { it.to.single() to it.subject },
        )

        assertEquals(
            "Correo electrónico o contraseña incorrectos.",
            (AuthManager.signIn("ana@example.com", "wrong") as AuthResult.Error).message,
        )
        assertNull(AuthManager.currentUser.value)
        // Sign-in ignores the case of the email and returns the userId and display name stored at
        // sign-up.
        val signedIn = AuthManager.signIn("ANA@example.com", "secret1") as AuthResult.Success
        assertEquals(ana.session.userId, signedIn.session.userId)
        assertEquals("Ana", signedIn.session.displayName)

        // After a restart the stored session is back, and as it ends within two hours it is refreshed.
        restart()
        assertEquals(signedIn.session.userId, AuthManager.currentUser.value!!.userId)
        // The refresh must issue a new access token, and the refresh token rotates with it.
        waitFor("the refreshed session") { AuthManager.currentUser.value!!.accessToken != signedIn.session.accessToken }
        assertNotEquals(signedIn.session.refreshToken, AuthManager.currentUser.value!!.refreshToken)

        // The server cannot be reached: the local session still goes, also after a restart.
        System.setProperty(StubServers.SETTING, "http://127.0.0.1:1")
        // signOut with the server unreachable must still clear the stored session, so the restart
        // below finds none.
        AuthManager.signOut()
        System.setProperty(StubServers.SETTING, StubServers.base())
        restart()
        assertNull(AuthManager.currentUser.value)

        assertTrue(AuthManager.resetPasswordForEmail("bob@example.com", "en").first)
        val code = StubServers.recoveryCode("bob@example.com")!!
        // Builds a code that differs in every digit: each digit goes up by one and 9 wraps to 0,
        // so 1289 becomes 2390.
        val wrong = code.map { if (it == '9') '0' else it + 1 }.joinToString("")
        assertTrue(AuthManager.verifyOtpAndResetPassword("bob@example.com", wrong, "newpass", "en") is AuthResult.Error)
        assertNull(AuthManager.currentUser.value)
        // Spaces around the code are accepted; success signs Bob in and sends a password-changed
        // email to him alone.
        val reset = AuthManager.verifyOtpAndResetPassword("bob@example.com", " $code ", "newpass", "en") as AuthResult.Success
        assertEquals("Password successfully updated!", reset.message)
        assertEquals("bob@example.com", AuthManager.currentUser.value!!.email)
        assertEquals("Your Prism password was changed", StubServers.sentEmails().last().subject)
        assertEquals(listOf("bob@example.com"), StubServers.sentEmails().last().to)
        assertTrue(AuthManager.signIn("bob@example.com", "secret2") is AuthResult.Error)
        assertTrue(AuthManager.signIn("bob@example.com", "newpass") is AuthResult.Success)
    }

    /** The redirect of a Google sign-in the app started, as the browser hands it back. */
    private fun link() = Uri.parse(
        "com.gallavia.nativeapp://login-callback?state=${AuthManager.newOAuthState()}#" + StubServers.oauthFragment("dora@example.com", "Dora Vega")
    )

    @Test
    fun googleCallbackSignsInWelcomesOnceAndSyncs() {
        // A link that does not carry back the state of a sign-in this app started is not taken.
        AuthManager.handleOAuthCallback(Uri.parse("com.gallavia.nativeapp://login-callback#" + StubServers.oauthFragment("eve@example.com", "Eve")), app)
        // Only this callback carries a state that AuthManager issued. The earlier one leaves no
        // trace in the counts below: one /auth/v1/user request, one profile row and one welcome
        // email.
        AuthManager.handleOAuthCallback(link(), app)
        // Waits until exactly one library fetch has happened and CloudSyncManager reports no sync
        // running.
        waitFor("the sync after the Google sign-in") { libraryFetches() == 1 && !CloudSyncManager.isSyncing.value }
        assertEquals("Dora Vega", AuthManager.currentUser.value!!.displayName)
        assertEquals(listOf("Dora Vega"), StubServers.rows("profiles").map { it["display_name"] })
        assertEquals(listOf("Welcome to Prism, Dora Vega!"), StubServers.sentEmails().map { it.subject })
        assertEquals(1, StubServers.requests("auth-backend.example").count { it.endsWith("/auth/v1/user") })

        runBlocking { AuthManager.signOut() }
        // A second Google sign-in of the same account syncs again, which makes two library
        // fetches, but sends no second welcome email.
        AuthManager.handleOAuthCallback(link(), app)
        waitFor("the sync after the second sign-in") { libraryFetches() == 2 }
        assertEquals(1, StubServers.sentEmails().size)
    }
}
