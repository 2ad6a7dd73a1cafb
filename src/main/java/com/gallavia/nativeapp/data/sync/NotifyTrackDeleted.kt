/*
 * Removes a track from the signed-in user's remote library with a DELETE filtered on user id and
 * track id. Any exception is caught and logged as a warning rather than passed on.
 */
package com.gallavia.nativeapp.data.sync

import android.util.Log
import com.gallavia.nativeapp.data.auth.UserSession
import okhttp3.Request

internal suspend fun CloudSyncManager.notifyTrackDeleted(user: UserSession, trackId: String) {
    try {
        val request = Request.Builder()
            .url("https://prism-sync.example/rest/v1/user_library?user_id=eq.${user.userId}&track_id=eq.$trackId")
            .header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
            .header("Authorization", "Bearer ${user.accessToken}")
            .delete()
            .build()
        CloudSyncManager.executeOrThrow(request)
    } catch (e: Exception) {
        Log.w("CloudSyncManager", "Failed to delete remote track: ${e.message}")
    }
}
