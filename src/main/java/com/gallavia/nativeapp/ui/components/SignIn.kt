/*
 * Signs in with the entered credentials. On success it shows a localized toast, starts a
 * background cloud sync and fires the success and dismiss callbacks; on failure it writes the
 * message into error state for the form.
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

internal suspend fun signIn(
    context: Context,
    onAuthSuccess: () -> Unit,
    onDismissRequest: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    val result = AuthManager.signIn(email.value, password.value)
    isLoading.value = false
    when (result) {
        is AuthResult.Success -> {
            val msg = if (AppLocaleManager.isSpanish()) "¡Sesión iniciada con éxito!" else "Signed in successfully!"
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            // The sync runs in a fresh IO scope that is not tied to this coroutine, so it is not
            // awaited and keeps running after the callbacks below dismiss the caller.
            CoroutineScope(Dispatchers.IO).launch {
                syncAfterSignIn(context)
            }
            onAuthSuccess()
            onDismissRequest()
        }
        is AuthResult.Error -> errorMessage.value = result.message
    }
}
