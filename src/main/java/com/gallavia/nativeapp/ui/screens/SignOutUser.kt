/*
 * Signs out through AuthManager, closes the sign-out confirmation dialog by clearing its flag,
 * then shows a toast with the offline fallback title string.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.settings.AppStrings

suspend fun signOutUser(
    context: Context,
    strings: AppStrings,
    showSignOutConfirmDialog: MutableState<Boolean>,
) {
    AuthManager.signOut()
    // The dialog is dismissed only after signOut returns.
    showSignOutConfirmDialog.value = false
    Toast.makeText(context, strings.authOfflineFallbackTitle, Toast.LENGTH_SHORT).show()
}
