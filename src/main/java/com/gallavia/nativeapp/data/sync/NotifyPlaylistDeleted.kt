/*
 * Removes one playlist from the remote user_playlists table, filtering on both user id and
 * playlist id so only the session user's row matches. Failures are logged, never rethrown, and no
 * request is sent for the playlist's tracks.
 */
package com.gallavia.nativeapp.data.sync

import android.util.Log
import com.gallavia.nativeapp.data.auth.UserSession
import okhttp3.Request

internal suspend fun CloudSyncManager.notifyPlaylistDeleted(user: UserSession, playlistId: String) {
    try {
        val request = Request.Builder()
            .url("https://prism-sync.example/rest/v1/user_playlists?user_id=eq.${user.userId}&id=eq.$playlistId")
            .header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
            .header("Authorization", "Bearer ${user.accessToken}")
            .delete()
            .build()
        CloudSyncManager.executeOrThrow(request)
    } catch (e: Exception) {
        Log.w("CloudSyncManager", "Failed to delete remote playlist: ${e.message}")
    }
}
