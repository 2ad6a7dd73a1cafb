/*
 * Pushes a track's favorite flag to the remote user_library table as an upsert keyed on user and
 * track. It sends the whole track row, so a row that does not exist yet is created with the
 * track's metadata. Any exception, from building the body or from the call, is caught and logged
 * as a warning, so the caller never sees a failure.
 */
package com.gallavia.nativeapp.data.sync

import android.util.Log
import com.gallavia.nativeapp.data.auth.UserSession
import com.gallavia.nativeapp.model.Track
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun CloudSyncManager.notifyFavoriteChanged(user: UserSession, track: Track, isFavorite: Boolean) {
    try {
        val payload = buildJsonObject {
            put("user_id", user.userId)
            put("track_id", track.id)
            put("title", track.title)
            put("artist", track.artist)
            put("album", track.album)
            put("duration_seconds", track.durationSeconds)
            put("artwork_url", track.artworkUrl)
            put("stream_url", track.streamUrl)
            // The flag comes from the isFavorite parameter, not from track.isFavorite, so the
            // value sent is the one the caller passes even when the two differ.
            put("is_favorite", isFavorite)
        }
        val request = Request.Builder()
            .url("https://prism-sync.example/rest/v1/user_library?on_conflict=user_id,track_id")
            .header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
            .header("Authorization", "Bearer ${user.accessToken}")
            .header("Content-Type", "application/json")
            .header("Prefer", "resolution=merge-duplicates")
            .post(payload.toString().toRequestBody(CloudSyncManager.jsonMediaType))
            .build()
        // Closing releases the connection; failures, an HTTP error status included, are logged,
        // never rethrown.
        CloudSyncManager.executeOrThrow(request)
    } catch (e: Exception) {
        Log.w("CloudSyncManager", "Realtime sync favorite failed: ${e.message}")
    }
}
