/*
 * Runs a full cloud sync after sign-in, using the application context rather than the caller's.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context

import com.gallavia.nativeapp.data.sync.CloudSyncManager

suspend fun syncAfterSignIn(context: Context) {
    CloudSyncManager.syncAll(context.applicationContext)
}
