/*
 * Runs a full cloud sync after account creation, using the application context.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context

import com.gallavia.nativeapp.data.sync.CloudSyncManager

/**
 * Sync after sign-up.
 */
suspend fun syncAfterSignUp(context: Context) {
    CloudSyncManager.syncAll(context.applicationContext)
}
