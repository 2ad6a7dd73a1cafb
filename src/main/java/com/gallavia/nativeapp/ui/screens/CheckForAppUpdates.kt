/*
 * Runs an update check, clears the busy flag, then either stores the found update for the screen
 * or toasts that none is newer.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.update.UpdateInfo
import com.gallavia.nativeapp.update.UpdateManager

suspend fun checkForAppUpdates(
    context: Context,
    strings: AppStrings,
    isCheckingUpdates: MutableState<Boolean>,
    availableUpdate: MutableState<UpdateInfo?>,
) {
    val update = UpdateManager.checkForUpdates(context)
    // Cleared before branching, so the busy flag resets whether or not an update came back.
    isCheckingUpdates.value = false
    if (update != null) {
        availableUpdate.value = update
    } else {
        Toast.makeText(context, strings.settingsUpdateNoNew, Toast.LENGTH_SHORT).show()
    }
}
