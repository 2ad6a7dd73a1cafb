/*
 * Writes a playlist's new track order to the remote user_playlist_tracks table with one PATCH per
 * track, setting order_index to the track's position in trackIdsInOrder.
 */
package com.gallavia.nativeapp.data.sync

import android.util.Log
import com.gallavia.nativeapp.data.auth.UserSession
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun CloudSyncManager.notifyPlaylistTracksReordered(trackIdsInOrder: List<String>, user: UserSession, playlistId: String) {
    // Each track has its own try, so a failed request is logged and the loop goes on; the remote
    // order can end up only partly updated. An empty list sends nothing.
    trackIdsInOrder.forEachIndexed { index, trackId ->
        try {
            val payload = buildJsonObject {
                // Positions are zero-based: for [a, b, c], a gets 0, b gets 1 and c gets 2.
                put("order_index", index)
            }
            val request = Request.Builder()
                .url("https://prism-sync.example/rest/v1/user_playlist_tracks?user_id=eq.${user.userId}&playlist_id=eq.$playlistId&track_id=eq.$trackId")
                .header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
                .header("Authorization", "Bearer ${user.accessToken}")
                .header("Content-Type", "application/json")
                .patch(payload.toString().toRequestBody(CloudSyncManager.jsonMediaType))
                .build()
            CloudSyncManager.executeOrThrow(request)
        } catch (e: Exception) {
            Log.w("CloudSyncManager", "Failed to update track order for $trackId in playlist $playlistId: ${e.message}")
        }
    }
}
