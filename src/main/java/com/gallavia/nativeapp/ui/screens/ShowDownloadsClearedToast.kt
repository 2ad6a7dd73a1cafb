/*
 * Shows a short offline-cleared toast from AppStrings; clearDownloads calls it inside a
 * main-thread context.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.gallavia.nativeapp.data.settings.AppStrings

fun showDownloadsClearedToast(
    context: Context,
    strings: AppStrings,
) {
    Toast.makeText(context, strings.settingsOfflineCleared, Toast.LENGTH_SHORT).show()
}
