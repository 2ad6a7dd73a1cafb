/*
 * Wipes and recreates the app cache directory, triggers a storage refresh, then shows a toast on
 * the main thread.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import com.gallavia.nativeapp.data.settings.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun clearCache(
    context: Context,
    refreshStorage: () -> Job,
    strings: AppStrings,
) {
    context.cacheDir.deleteRecursively()
    context.cacheDir.mkdirs()
    // The returned Job isn't joined, so the toast may appear before the refresh ends.
    refreshStorage()
    withContext(Dispatchers.Main) {
        showCacheClearedToast(context, strings)
    }
}
