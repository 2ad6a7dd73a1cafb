/*
 * Suspends while CloudSyncManager syncs all cloud data using the given context.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import com.gallavia.nativeapp.data.sync.CloudSyncManager

suspend fun syncCloudData(
    context: Context,
) {
    CloudSyncManager.syncAll(context)
}
