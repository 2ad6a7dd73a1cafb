/*
 * Deletes one track from one remote playlist with a DELETE whose three eq filters, on user,
 * playlist and track, must all match. Any exception is caught and logged, so the caller never
 * learns whether the row went away.
 */
package com.gallavia.nativeapp.data.sync

import android.util.Log
import com.gallavia.nativeapp.data.auth.UserSession
import okhttp3.Request

internal suspend fun CloudSyncManager.notifyPlaylistTrackRemoved(user: UserSession, playlistId: String, trackId: String) {
    try {
        val request = Request.Builder()
            .url("https://prism-sync.example/rest/v1/user_playlist_tracks?user_id=eq.${user.userId}&playlist_id=eq.$playlistId&track_id=eq.$trackId")
            .header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
            .header("Authorization", "Bearer ${user.accessToken}")
            .delete()
            .build()
        CloudSyncManager.executeOrThrow(request)
    } catch (e: Exception) {
        Log.w("CloudSyncManager", "Failed to remove remote playlist track: ${e.message}")
    }
}
