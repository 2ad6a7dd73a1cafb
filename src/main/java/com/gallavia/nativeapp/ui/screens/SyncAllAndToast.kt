/*
 * Runs a full cloud sync and then shows a short success toast; if syncAll throws, the toast is
 * never shown.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.data.sync.CloudSyncManager

internal suspend fun syncAllAndToast(context: Context, strings: AppStrings) {
    CloudSyncManager.syncAll(context)
    Toast.makeText(context, strings.cloudBackupSuccessMsg, Toast.LENGTH_SHORT).show()
}
