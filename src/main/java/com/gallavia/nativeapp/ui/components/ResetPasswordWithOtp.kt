/*
 * Finishes a password reset by sending the stored email, one-time code and new password to
 * AuthManager.verifyOtpAndResetPassword, with "es" or "en" chosen from AppLocaleManager. The
 * function clears isLoading once the call returns, whatever the outcome.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.auth.AuthResult
import com.gallavia.nativeapp.data.settings.AppLocaleManager

suspend fun resetPasswordWithOtp(
    context: Context,
    onAuthSuccess: () -> Unit,
    onDismissRequest: () -> Unit,
    email: androidx.compose.runtime.MutableState<String>,
    otpCode: androidx.compose.runtime.MutableState<String>,
    newPassword: androidx.compose.runtime.MutableState<String>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>
) {
    val lang = if (AppLocaleManager.isSpanish()) "es" else "en"
    val result = AuthManager.verifyOtpAndResetPassword(email.value, otpCode.value, newPassword.value, lang)
    isLoading.value = false
    when (result) {
        is AuthResult.Success -> {
            // The toast uses "Success" when the result carries no message. onAuthSuccess runs
            // before onDismissRequest.
            Toast.makeText(context, result.message ?: "Success", Toast.LENGTH_SHORT).show()
            onAuthSuccess()
            onDismissRequest()
        }
        is AuthResult.Error -> {
            // On failure the dialog stays open and only errorMessage changes.
            errorMessage.value = result.message
        }
    }
}
