/*
 * Keeps one signed-in user session for the app, held in a StateFlow for observers and in private
 * SharedPreferences so it survives restarts. Sign-up, password sign-in, recovery-code password
 * reset, token refresh, sign-out and the Google OAuth redirect each call Supabase auth REST
 * endpoints through one shared OkHttp client. On success they pass the parsed tokens to
 * saveSession, which updates the flow and the stored copy together. init must run first: until
 * then prefs is null, nothing is restored, saveSession updates only memory and an OAuth redirect
 * is ignored. Failures become AuthResult.Error, false or a Pair flag with user-facing text, mostly
 * built by parseErrorMessage.
 */
package com.gallavia.nativeapp.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.gallavia.nativeapp.data.email.ResendEmailManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A process-wide singleton, so every caller shares the same HTTP client, preferences handle and
 * session flow.
 */
object AuthManager {
    private const val TAG = "AuthManager"
    private const val PREFS_NAME = "prism_auth_prefs"

    /**
     * Every endpoint below is this base address plus a path such as /auth/v1/signup or
     * /rest/v1/profiles.
     */
    private const val SUPABASE_URL = SupabaseConfig.BASE_URL
    /**
     * Sent as the apikey header on every request; user-specific calls add a Bearer access token as
     * well.
     */
    private const val SUPABASE_KEY = SupabaseConfig.ANON_KEY
    
    // Storage keys
    private const val KEY_USER_ID = "auth_user_id"
    private const val KEY_EMAIL = "auth_email"
    private const val KEY_DISPLAY_NAME = "auth_display_name"
    private const val KEY_AVATAR_URL = "auth_avatar_url"
    private const val KEY_ACCESS_TOKEN = "auth_access_token"
    private const val KEY_REFRESH_TOKEN = "auth_refresh_token"
    private const val KEY_EXPIRES_AT = "auth_expires_at"
    /**
     * Lives in the same preferences file as the session, so clearSession's clear() also drops a
     * pending OAuth state.
     */
    private const val KEY_OAUTH_STATE = "auth_oauth_state"

    /**
     * Response bodies are parsed into JsonElement trees and read key by key, never mapped onto
     * classes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client for all calls below; each request is subject to these timeouts and passes through
     * the OutsideHosts interceptor.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(com.gallavia.nativeapp.data.network.OutsideHosts.interceptor)
        .build()

    /**
     * Null until init runs; every write goes through a safe call, so before init changes stay in
     * memory only.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Null means signed out; isLoggedIn and every network method read the session from here.
     */
    private val _currentUser = MutableStateFlow<UserSession?>(null)
    val currentUser: StateFlow<UserSession?> = _currentUser.asStateFlow()

    val isLoggedIn: Boolean
        get() = _currentUser.value != null

    /**
     * Only the first call has any effect, so later calls with another Context neither reopen the
     * file nor reload the session. The application context is used so no Activity is retained.
     */
    fun init(context: Context) {
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadStoredSession()
    }

    /**
     * A session is restored only when user ID, email and access token are all stored and
     * non-blank. Otherwise the flow stays null, even if other keys such as the refresh token
     * remain.
     */
    private fun loadStoredSession() {
        val p = prefs ?: return
        val id = p.getString(KEY_USER_ID, null)
        val email = p.getString(KEY_EMAIL, null)
        val token = p.getString(KEY_ACCESS_TOKEN, null)
        if (!id.isNullOrBlank() && !email.isNullOrBlank() && !token.isNullOrBlank()) {
            val session = UserSession(
                userId = id,
                email = email,
                displayName = p.getString(KEY_DISPLAY_NAME, email.substringBefore("@")) ?: email,
                avatarUrl = p.getString(KEY_AVATAR_URL, null),
                accessToken = token,
                refreshToken = p.getString(KEY_REFRESH_TOKEN, "") ?: "",
                expiresAt = p.getLong(KEY_EXPIRES_AT, 0L)
            )
            // Published before any refresh, so observers first see the stored tokens and may later
            // get a refreshed copy.
            _currentUser.value = session
            Log.d(TAG, "Restored active session for user: $email (ID: $id)")

            // Auto-refresh session token if it is about to expire (less than 2 hours left) or is expired
            val nowSeconds = System.currentTimeMillis() / 1000
            // expiresAt is in epoch seconds, and 0 means unknown, which skips the refresh.
            // Example: 3600 s left gives 3600 < 7200, so a refresh starts; 10000 s left does not.
            if (session.expiresAt > 0 && (session.expiresAt - nowSeconds) < 2 * 60 * 60) {
                // Runs detached from any lifecycle, so init returns at once and the refresh
                // finishes later on an IO thread.
                CoroutineScope(Dispatchers.IO).launch {
                    refreshSession()
                }
            }
        }
    }

    /**
     * Updates the flow before persisting; apply() writes to disk asynchronously, so a crash right
     * after may lose the write while memory already has it.
     */
    private fun saveSession(session: UserSession) {
        _currentUser.value = session
        prefs?.edit()?.apply {
            putString(KEY_USER_ID, session.userId)
            putString(KEY_EMAIL, session.email)
            putString(KEY_DISPLAY_NAME, session.displayName)
            putString(KEY_AVATAR_URL, session.avatarUrl)
            putString(KEY_ACCESS_TOKEN, session.accessToken)
            putString(KEY_REFRESH_TOKEN, session.refreshToken)
            putLong(KEY_EXPIRES_AT, session.expiresAt)
            apply()
        }
    }

    /**
     * clear() wipes every key in the auth file, tokens and OAuth state alike, but not the separate
     * welcome-flag file used by handleOAuthCallback.
     */
    private fun clearSession() {
        _currentUser.value = null
        prefs?.edit()?.clear()?.apply()
    }

    // --- Network Operations ---

    suspend fun signUp(email: String, password: String, displayName: String, locale: String): AuthResult =
        withContext(Dispatchers.IO) {
            // Every step sits in this try: IOException yields a localized connection message, the
            // only error built with true as the extra argument, and any other failure (including
            // unparsable JSON) returns its own message.
            try {
                val cleanEmail = email.trim().lowercase()
                // A blank or whitespace-only display name falls back to the email's local part.
                val finalName = displayName.trim().ifEmpty { cleanEmail.substringBefore("@") }
                
                // The nested data object carries display_name and locale; signIn and
                // verifyOtpAndResetPassword later read display_name back from user_metadata.
                val jsonPayload = buildJsonObject {
                    put("email", cleanEmail)
                    put("password", password)
                    putJsonObject("data") {
                        put("display_name", finalName)
                        put("locale", locale)
                    }
                }

                val request = Request.Builder()
                    .url("$SUPABASE_URL/auth/v1/signup")
                    .header("apikey", SUPABASE_KEY)
                    .header("Content-Type", "application/json")
                    .post(jsonPayload.toString().toRequestBody(jsonMediaType))
                    .build()

                // Blocking execute is acceptable because withContext moved this onto
                // Dispatchers.IO; body.string() reads and consumes the body.
                val response = httpClient.newCall(request).execute()
                val bodyText = response.body?.string() ?: ""

                // Any non-2xx status ends here, before the body is parsed as a session.
                if (!response.isSuccessful) {
                    val errorMsg = parseErrorMessage(bodyText, response.code)
                    return@withContext AuthResult.Error(errorMsg)
                }

                // A body that is not a JSON object throws and lands in the generic catch.
                val responseObj = json.parseToJsonElement(bodyText).jsonObject
                val accessToken = responseObj["access_token"]?.jsonPrimitive?.content
                val userObj = responseObj["user"]?.jsonObject

                // A session is created only when both access token and user object come back;
                // otherwise the else branch reports that the account must be activated by email.
                if (accessToken != null && userObj != null) {
                    // A missing user ID becomes "", which is then stored and used in the profile
                    // filter below.
                    val newUserId = userObj["id"]?.jsonPrimitive?.content ?: ""
                    val returnedEmail = userObj["email"]?.jsonPrimitive?.content ?: cleanEmail
                    
                    // A missing refresh token is stored as "", which later makes refreshSession
                    // return false without a request.
                    val refreshToken = responseObj["refresh_token"]?.jsonPrimitive?.content ?: ""
                    val expiresAt = responseObj["expires_at"]?.jsonPrimitive?.longOrNull ?: 0L

                    val newSession = UserSession(
                        userId = newUserId,
                        email = returnedEmail,
                        displayName = finalName,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        expiresAt = expiresAt
                    )
                    // Saved before the profile update and welcome email, so a failure in either
                    // leaves the user signed in.
                    saveSession(newSession)

                    // Sync the display name to `public.profiles`
                    try {
                        // Patches the profiles row matching the new user ID using the fresh access
                        // token; the response is closed unread, so only thrown exceptions reach
                        // the log.
                        val updateName = buildJsonObject { put("display_name", finalName) }
                        val updateRequest = Request.Builder()
                            .url("$SUPABASE_URL/rest/v1/profiles?id=eq.$newUserId")
                            .header("apikey", SUPABASE_KEY)
                            .header("Authorization", "Bearer $accessToken")
                            .header("Content-Type", "application/json")
                            .patch(updateName.toString().toRequestBody(jsonMediaType))
                            .build()
                        httpClient.newCall(updateRequest).execute().close()
                    } catch (e: Exception) {
                        Log.w(TAG, "Non-fatal error updating profile display name: ${e.message}")
                    }

                    // Send welcome email via Resend (best effort)
                    try {
                        // The Spanish flag is true for any locale other than exactly "en", so "es"
                        // and also "en-US" get the Spanish email.
                        ResendEmailManager.sendWelcomeEmail(returnedEmail, finalName, locale != "en")
                    } catch (e: Exception) {
                        Log.w(TAG, "Non-fatal error sending welcome email: ${e.message}")
                    }

                    AuthResult.Success(newSession)
                } else {
                    // No session returned: the account still has to be activated by email
                    AuthResult.Error(
                        if (locale == "en") "Account created. Please check your email to activate." 
                        else "Cuenta creada. Por favor revisa tu correo para activarla."
                    )
                }
            } catch (e: IOException) {
                Log.e(TAG, "Network error during signUp", e)
                AuthResult.Error(
                    if (locale == "en") "Network connection error. Please check your internet." 
                    else "Error de conexión. Por favor verifica tu internet.",
                    true
                )
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error during signUp", e)
                AuthResult.Error(e.localizedMessage ?: "Unexpected error")
            }
        }

    /**
     * Password sign-in sends only email and password; the name and avatar come back from
     * user_metadata in the response.
     */
    suspend fun signIn(email: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        try {
            val cleanEmail = email.trim().lowercase()
            val jsonPayload = buildJsonObject {
                put("email", cleanEmail)
                put("password", password)
            }

            val request = Request.Builder()
                .url("$SUPABASE_URL/auth/v1/token?grant_type=password")
                .header("apikey", SUPABASE_KEY)
                .header("Content-Type", "application/json")
                .post(jsonPayload.toString().toRequestBody(jsonMediaType))
                .build()

            val response = httpClient.newCall(request).execute()
            val bodyText = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                val errorMsg = parseErrorMessage(bodyText, response.code)
                return@withContext AuthResult.Error(errorMsg)
            }

            val responseObj = json.parseToJsonElement(bodyText).jsonObject
            val accessToken = responseObj["access_token"]?.jsonPrimitive?.content
            // Only the access token is required; a missing user object still signs in, with userId
            // "" and the entered email.
            if (accessToken != null) {
                val userObj = responseObj["user"]?.jsonObject
                val userId = userObj?.get("id")?.jsonPrimitive?.content ?: ""
                val returnedEmail = userObj?.get("email")?.jsonPrimitive?.content ?: cleanEmail
                val metaData = userObj?.get("user_metadata")?.jsonObject
                // Falls back to the email's local part when user_metadata has no display_name.
                val name = metaData?.get("display_name")?.jsonPrimitive?.content ?: returnedEmail.substringBefore("@")
                val avatar = metaData?.get("avatar_url")?.jsonPrimitive?.content

                val refreshToken = responseObj["refresh_token"]?.jsonPrimitive?.content ?: ""
                // A missing expires_at is stored as 0, which loadStoredSession treats as unknown
                // and never auto-refreshes.
                val expiresAt = responseObj["expires_at"]?.jsonPrimitive?.longOrNull ?: 0L

                val session = UserSession(
                    userId = userId,
                    email = returnedEmail,
                    displayName = name,
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    expiresAt = expiresAt,
                    avatarUrl = avatar
                )
                saveSession(session)
                AuthResult.Success(session)
            } else {
                AuthResult.Error("Missing access token in response")
            }
        } catch (e: IOException) {
            Log.e(TAG, "Network error during signIn", e)
            // signIn takes no locale, so this connection message is always the Spanish one.
            AuthResult.Error("Error de conexión. Verifica tu internet.", true)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error during signIn", e)
            AuthResult.Error(e.localizedMessage ?: "Unexpected error")
        }
    }

    /**
     * Returns success flag and message instead of AuthResult and never touches the current
     * session; the emailed recovery code is what verifyOtpAndResetPassword later checks.
     */
    suspend fun resetPasswordForEmail(email: String, locale: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            try {
                val cleanEmail = email.trim().lowercase()
                val jsonPayload = buildJsonObject {
                    put("email", cleanEmail)
                }

                val request = Request.Builder()
                    .url("$SUPABASE_URL/auth/v1/recover")
                    .header("apikey", SUPABASE_KEY)
                    .header("Content-Type", "application/json")
                    .post(jsonPayload.toString().toRequestBody(jsonMediaType))
                    .build()

                val response = httpClient.newCall(request).execute()
                val bodyText = response.body?.string() ?: ""

                // Success text depends only on the HTTP status; the response body is not
                // inspected.
                if (response.isSuccessful) {
                    Pair(true, if (locale == "en") 
                        "Recovery instructions sent! Check your email inbox." 
                        else "¡Instrucciones enviadas! Revisa la bandeja de tu correo.")
                } else {
                    val errorMsg = parseErrorMessage(bodyText, response.code)
                    Pair(false, errorMsg)
                }
            } catch (e: IOException) {
                // Only network failures get the localized text; other exceptions return their own
                // message or "Error".
                Pair(false, if (locale == "en") "Connection error. Please check your internet." else "Error de conexión. Comprueba tu internet.")
            } catch (e: Exception) {
                Pair(false, e.localizedMessage ?: "Error")
            }
        }

    /**
     * Two sequential calls: /verify checks the recovery code and returns tokens, then /user is
     * updated with the new password using that token. The session is saved only after both
     * succeed, so a failure at either step leaves the existing session untouched.
     */
    suspend fun verifyOtpAndResetPassword(email: String, token: String, newPassword: String, locale: String): AuthResult =
        withContext(Dispatchers.IO) {
            try {
                val cleanEmail = email.trim().lowercase()
                // Only the code is trimmed; the new password is sent exactly as given.
                val cleanToken = token.trim()

                // 1. Verify OTP token
                val jsonPayload = buildJsonObject {
                    // The "recovery" type ties this check to the code sent by
                    // resetPasswordForEmail.
                    put("type", "recovery")
                    put("email", cleanEmail)
                    put("token", cleanToken)
                }

                val request = Request.Builder()
                    .url("$SUPABASE_URL/auth/v1/verify")
                    .header("apikey", SUPABASE_KEY)
                    .header("Content-Type", "application/json")
                    .post(jsonPayload.toString().toRequestBody(jsonMediaType))
                    .build()

                val response = httpClient.newCall(request).execute()
                val bodyText = response.body?.string() ?: ""

                if (!response.isSuccessful) {
                    val errorMsg = parseErrorMessage(bodyText, response.code)
                    return@withContext AuthResult.Error(errorMsg)
                }

                val responseObj = json.parseToJsonElement(bodyText).jsonObject
                val accessToken = responseObj["access_token"]?.jsonPrimitive?.content
                
                // 2. Update password if verification succeeded and has access token
                if (accessToken != null) {
                    // The token from the verify step authorizes this password change; without it
                    // the else branch reports a failed code.
                    val updatePayload = buildJsonObject {
                        put("password", newPassword)
                    }
                    val updateReq = Request.Builder()
                        .url("$SUPABASE_URL/auth/v1/user")
                        .header("apikey", SUPABASE_KEY)
                        .header("Authorization", "Bearer $accessToken")
                        .header("Content-Type", "application/json")
                        .put(updatePayload.toString().toRequestBody(jsonMediaType))
                        .build()

                    val updateResp = httpClient.newCall(updateReq).execute()
                    val updateText = updateResp.body?.string() ?: ""

                    if (!updateResp.isSuccessful) {
                        val errorMsg = parseErrorMessage(updateText, updateResp.code)
                        return@withContext AuthResult.Error(errorMsg)
                    }

                    // Build the session from the verify response
                    val userObj = responseObj["user"]?.jsonObject
                    val userId = userObj?.get("id")?.jsonPrimitive?.content ?: ""
                    val returnedEmail = userObj?.get("email")?.jsonPrimitive?.content ?: cleanEmail
                    val metaData = userObj?.get("user_metadata")?.jsonObject
                    val name = metaData?.get("display_name")?.jsonPrimitive?.content ?: returnedEmail.substringBefore("@")
                    val refreshToken = responseObj["refresh_token"]?.jsonPrimitive?.content ?: ""
                    val expiresAt = responseObj["expires_at"]?.jsonPrimitive?.longOrNull ?: 0L

                    val session = UserSession(
                        userId = userId,
                        email = returnedEmail,
                        displayName = name,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        expiresAt = expiresAt
                    )
                    // Saved before the notification, so a failed email does not undo the reset.
                    saveSession(session)

                    // Send a password changed email confirmation (best effort)
                    try {
                        // Same rule as signUp: anything but exactly "en" selects the Spanish
                        // notification.
                        val spanish = locale != "en"
                        ResendEmailManager.sendPasswordChangedNotification(returnedEmail, name, spanish)
                    } catch (e: Exception) {
                        Log.w(TAG, "Non-fatal error sending password changed notification: ${e.message}")
                    }

                    AuthResult.Success(
                        session,
                        if (locale == "en") "Password successfully updated!" else "¡Contraseña actualizada con éxito!"
                    )
                } else {
                    // Verification succeeded but returned no access token, so the password is not
                    // changed.
                    AuthResult.Error("No se pudo validar el código de recuperación.")
                }
            } catch (e: Exception) {
                // This single catch also handles IOException, so network failures show the
                // exception's own message rather than a localized one.
                Log.e(TAG, "Error in verifyOtpAndResetPassword", e)
                AuthResult.Error(e.localizedMessage ?: "Error restableciendo contraseña")
            }
        }

    /**
     * Refreshes the JWT access token using the Supabase refresh token pattern.
     */
    suspend fun refreshSession(): Boolean = withContext(Dispatchers.IO) {
        // Works from a snapshot of the session; returns false without a request when signed out or
        // when no refresh token was ever stored.
        val currentSession = _currentUser.value ?: return@withContext false
        if (currentSession.refreshToken.isBlank()) return@withContext false
        
        try {
            val jsonPayload = buildJsonObject {
                put("refresh_token", currentSession.refreshToken)
            }
            
            val request = Request.Builder()
                .url("$SUPABASE_URL/auth/v1/token?grant_type=refresh_token")
                .header("apikey", SUPABASE_KEY)
                .header("Content-Type", "application/json")
                .post(jsonPayload.toString().toRequestBody(jsonMediaType))
                .build()
                
            val response = httpClient.newCall(request).execute()
            // Read before the status check so the body is consumed on both paths.
            val bodyText = response.body?.string() ?: ""
            
            if (response.isSuccessful) {
                val responseObj = json.parseToJsonElement(bodyText).jsonObject
                // A success without access_token returns false and leaves the stored session as it
                // was.
                val newToken = responseObj["access_token"]?.jsonPrimitive?.content ?: return@withContext false
                // Missing refresh token or expiry in the response keeps the old value instead of
                // blanking it.
                val newRefresh = responseObj["refresh_token"]?.jsonPrimitive?.content ?: currentSession.refreshToken
                val newExpiresAt = responseObj["expires_at"]?.jsonPrimitive?.longOrNull ?: currentSession.expiresAt
                
                // A session signed out, or replaced by another account, while the refresh ran is not
                // brought back.
                if (_currentUser.value?.userId != currentSession.userId) return@withContext false
                // Save updated session credentials
                val updatedSession = currentSession.copy(
                    accessToken = newToken,
                    refreshToken = newRefresh,
                    expiresAt = newExpiresAt
                )
                // copy keeps userId, email, name and avatar from the snapshot; only the three
                // token fields change.
                saveSession(updatedSession)
                Log.d(TAG, "Session refreshed successfully")
                true
            } else {
                // A rejected refresh leaves the session in place; callers decide whether to sign
                // out.
                Log.w(TAG, "Token refresh rejected by server (${response.code})")
                false
            }
        } catch (e: Exception) {
            // Any exception, including a parse error, is logged the same way and reported as
            // false.
            Log.w(TAG, "Session refresh failed due to network: ${e.message}")
            false
        }
    }

    /**
     * The token is captured before clearSession erases it; clearing first means the app is signed
     * out locally even if the logout call fails.
     */
    suspend fun signOut() = withContext(Dispatchers.IO) {
        val currentToken = _currentUser.value?.accessToken
        clearSession()
        if (!currentToken.isNullOrBlank()) {
            try {
                val request = Request.Builder()
                    .url("$SUPABASE_URL/auth/v1/logout")
                    .header("apikey", SUPABASE_KEY)
                    .header("Authorization", "Bearer $currentToken")
                    .post("{}".toRequestBody(jsonMediaType))
                    .build()
                // Logout is best effort: failures are swallowed and the response is closed unread.
                httpClient.newCall(request).execute().close()
            } catch (ignore: Exception) {
            }
        }
    }

    // --- OAuth Support (Sign in with Google via Supabase) ---

    /**
     * A new random state for the Google sign-in's redirect address. It is kept until
     * handleOAuthCallback takes the redirect that carries it back.
     */
    fun newOAuthState(): String = java.util.UUID.randomUUID().toString().also { state ->
        prefs?.edit()?.putString(KEY_OAUTH_STATE, state)?.apply()
    }

    /**
     * Handles the redirect from Supabase OAuth browser flow.
     * Parses access_token from the redirect fragment and creates the session. Only a redirect
     * carrying the state of the sign-in this app started (newOAuthState) is taken, once.
     */
    fun handleOAuthCallback(uri: Uri, context: Context) {
        // Ignored entirely unless init has run and newOAuthState stored a state, so unsolicited
        // redirects create no session.
        val expectedState = prefs?.getString(KEY_OAUTH_STATE, null) ?: return
        // The state is read from the query string, while the tokens may come from the fragment
        // below.
        if (uri.getQueryParameter("state") != expectedState) return
        // Removed before any token parsing, so the same redirect cannot be taken twice, and a
        // matching redirect without tokens still uses up the state.
        prefs?.edit()?.remove(KEY_OAUTH_STATE)?.apply()
        // Tokens are normally in the fragment; the query string is the fallback.
        val fragment = uri.fragment ?: uri.query ?: return
        // Splits "a=1&b=2" into pairs; a piece without "=" maps to an empty key and value, and a
        // repeated key keeps its last value.
        val params = fragment.split("&").associate {
            val parts = it.split("=")
            if (parts.size >= 2) parts[0] to parts[1] else "" to ""
        }

        val accessToken = params["access_token"] ?: return
        val refreshToken = params["refresh_token"] ?: ""
        // Without expires_in a one-hour lifetime is assumed.
        val expiresIn = params["expires_in"]?.toLongOrNull() ?: 3600L

        // Fetch user info from Supabase using the access token
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("$SUPABASE_URL/auth/v1/user")
                    .header("apikey", SUPABASE_KEY)
                    .header("Authorization", "Bearer $accessToken")
                    .get()
                    .build()
                val response = httpClient.newCall(request).execute()
                val bodyText = response.body?.string() ?: ""

                // On a non-2xx status nothing is saved or logged and the coroutine simply ends.
                if (response.isSuccessful) {
                    val obj = json.parseToJsonElement(bodyText).jsonObject
                    val userId = obj["id"]?.jsonPrimitive?.content ?: ""
                    val email = obj["email"]?.jsonPrimitive?.content ?: ""
                    val metaData = obj["user_metadata"]?.jsonObject
                    // Name preference is full_name, then name, then display_name, then the email's
                    // local part.
                    val displayName = metaData?.get("full_name")?.jsonPrimitive?.content
                        ?: metaData?.get("name")?.jsonPrimitive?.content
                        ?: metaData?.get("display_name")?.jsonPrimitive?.content
                        ?: email.substringBefore("@")
                    val avatarUrl = metaData?.get("avatar_url")?.jsonPrimitive?.content

                    val session = UserSession(
                        userId = userId,
                        email = email,
                        displayName = displayName,
                        avatarUrl = avatarUrl,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        expiresAt = (System.currentTimeMillis() / 1000) + expiresIn
                    )
                    // Saved before the profile sync, email and cloud sync, so their failures leave
                    // the user signed in.
                    saveSession(session)

                    // Create/update profile in public.profiles
                    try {
                        // avatar_url is left out when blank, so the merge below does not overwrite
                        // an existing avatar with an empty one.
                        val profileJson = buildJsonObject {
                            put("id", userId)
                            put("email", email)
                            put("display_name", displayName)
                            if (!avatarUrl.isNullOrBlank()) {
                                put("avatar_url", avatarUrl)
                            }
                        }
                        // on_conflict=id together with resolution=merge-duplicates makes this POST
                        // an upsert keyed on the user ID, creating the row on first sign-in and
                        // updating it later.
                        val profileReq = Request.Builder()
                            .url("$SUPABASE_URL/rest/v1/profiles?on_conflict=id")
                            .header("apikey", SUPABASE_KEY)
                            .header("Authorization", "Bearer $accessToken")
                            .header("Content-Type", "application/json")
                            .header("Prefer", "resolution=merge-duplicates")
                            .post(profileJson.toString().toRequestBody(jsonMediaType))
                            .build()
                        httpClient.newCall(profileReq).execute().close()
                        Log.d(TAG, "Google user profile synced to public.profiles: $displayName")
                    } catch (e: Exception) {
                        Log.w(TAG, "Non-fatal error creating profile from Google OAuth: ${e.message}")
                    }

                    // Send the welcome email only once per user ID
                    try {
                        // A separate file that clearSession does not clear, so the welcome flag
                        // survives sign-out and re-sign-in.
                        val flagsPrefs = context.getSharedPreferences("prism_auth_flags", Context.MODE_PRIVATE)
                        val welcomedKey = "welcomed_$userId"
                        if (!flagsPrefs.getBoolean(welcomedKey, false)) {
                            // The flag is set before sending, so a failed send is never retried
                            // for that user.
                            flagsPrefs.edit().putBoolean(welcomedKey, true).apply()
                            // Language comes from the app setting here, since this path has no
                            // locale parameter.
                            val isSpanish = com.gallavia.nativeapp.data.settings.AppLocaleManager.isSpanish()
                            ResendEmailManager.sendWelcomeEmail(email, displayName, isSpanish)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Non-fatal error in oauth welcome email: ${e.message}")
                    }

                    // Bring data from the cloud
                    com.gallavia.nativeapp.data.sync.CloudSyncManager.syncAll(context.applicationContext)
                }
            } catch (e: Exception) {
                // Failures are only logged; there is no session change and no result for the
                // caller.
                Log.e(TAG, "Error handling OAuth callback", e)
            }
        }
    }

    /**
     * Takes the first of msg, message or error_description and maps known texts to Spanish
     * messages, checked in order. A 429 with no message still gets the rate-limit text because
     * that check comes before the null branch. An unrecognised message is returned unchanged.
     */
    private fun parseErrorMessage(jsonBody: String, statusCode: Int): String {
        return try {
            val obj = json.parseToJsonElement(jsonBody).jsonObject
            val rawMsg = obj["msg"]?.jsonPrimitive?.content 
                ?: obj["message"]?.jsonPrimitive?.content
                ?: obj["error_description"]?.jsonPrimitive?.content

            when {
                rawMsg?.contains("already registered", ignoreCase = true) == true ||
                rawMsg?.contains("already exists", ignoreCase = true) == true -> 
                    "Este correo electrónico ya está registrado. Inicia sesión o recupera tu contraseña."
                rawMsg?.contains("Invalid login credentials", ignoreCase = true) == true -> 
                    "Correo electrónico o contraseña incorrectos."
                rawMsg?.contains("Password should be", ignoreCase = true) == true -> 
                    "La contraseña debe tener al menos 6 caracteres."
                rawMsg?.contains("rate limit", ignoreCase = true) == true || statusCode == 429 -> 
                    "Has alcanzado el límite de intentos. Por favor espera unos minutos."
                // No message field at all: a 500–599 status gives the server text, so {} with 503
                // says the server failed, while {} with 400 gives "Error (400)…".
                rawMsg == null -> when {
                    statusCode in 500..599 -> "Error en el servidor. Por favor intenta más tarde."
                    else -> "Error ($statusCode). Verifica tus datos e intenta de nuevo."
                }
                else -> rawMsg
            }
        } catch (e: Exception) {
            // Reached when the body is empty or not a JSON object: "" with status 502 gives the
            // temporary server message, with 404 the generic one showing 404.
            when {
                statusCode in 500..599 -> "Error temporal del servidor. Intenta más tarde."
                else -> "Error ($statusCode) al procesar la solicitud."
            }
        }
    }
}
