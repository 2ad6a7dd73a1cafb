/*
 * Asks for a password reset email in the app's current language; on success it shows the returned
 * message and moves the auth UI to the one-time-code tab, otherwise it shows the message as an
 * error.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.runtime.MutableState

import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.settings.AppLocaleManager

internal suspend fun resetPassword(
    email: MutableState<String>,
    isLoading: MutableState<Boolean>,
    infoMessage: MutableState<String?>,
    currentTab: MutableState<AuthTab>,
    errorMessage: MutableState<String?>
) {
    val lang = if (AppLocaleManager.isSpanish()) "es" else "en"
    val (success, message) = AuthManager.resetPasswordForEmail(email.value, lang)
    // Loading is cleared before the branch, so both outcomes leave the flag false.
    isLoading.value = false
    if (success) {
        infoMessage.value = message
        currentTab.value = AuthTab.ENTER_OTP
    } else {
        errorMessage.value = message
    }
}
