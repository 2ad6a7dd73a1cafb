/*
 * Creates an account from the name and credentials and sends the language code ("es" or "en")
 * along. Success mirrors sign-in with a toast, a detached cloud sync and both callbacks; failure
 * stores the error message.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.auth.AuthResult
import com.gallavia.nativeapp.data.settings.AppLocaleManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun signUp(
    context: Context,
    onAuthSuccess: () -> Unit,
    onDismissRequest: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    displayName: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    val lang = if (AppLocaleManager.isSpanish()) "es" else "en"
    val result = AuthManager.signUp(email.value, password.value, displayName.value, lang)
    // Cleared as soon as the call returns, so the form re-enables on either result.
    isLoading.value = false
    when (result) {
        is AuthResult.Success -> {
            val msg = if (AppLocaleManager.isSpanish()) "¡Cuenta creada y sincronizada!" else "Account created and synced!"
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            // This scope is separate from the caller's, so leaving the screen through the
            // callbacks does not cancel the sync.
            CoroutineScope(Dispatchers.IO).launch {
                syncAfterSignUp(context)
            }
            onAuthSuccess()
            onDismissRequest()
        }
        is AuthResult.Error -> errorMessage.value = result.message
    }
}
