/*
 * Shows a short cache-cleared toast from AppStrings; clearCache calls it inside a main-thread
 * context.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.gallavia.nativeapp.data.settings.AppStrings

fun showCacheClearedToast(
    context: Context,
    strings: AppStrings,
) {
    Toast.makeText(context, strings.settingsCacheCleared, Toast.LENGTH_SHORT).show()
}
