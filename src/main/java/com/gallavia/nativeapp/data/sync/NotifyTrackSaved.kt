/*
 * Upserts a saved track into the remote user_library table. The on_conflict parameter names the
 * (user_id, track_id) key and the Prefer header asks for duplicates to be merged, so saving the
 * same track twice updates its row instead of adding another. Errors end in a logged warning.
 */
package com.gallavia.nativeapp.data.sync

import android.util.Log
import com.gallavia.nativeapp.data.auth.UserSession
import com.gallavia.nativeapp.model.Track
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun CloudSyncManager.notifyTrackSaved(user: UserSession, track: Track) {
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
            // Unlike notifyFavoriteChanged, the favorite flag comes from the track itself, so
            // saving a track also sends its current favorite state.
            put("is_favorite", track.isFavorite)
        }
        val request = Request.Builder()
            .url("https://prism-sync.example/rest/v1/user_library?on_conflict=user_id,track_id")
            .header("apikey", "<SUPABASE_PUBLISHABLE_KEY>")
            .header("Authorization", "Bearer ${user.accessToken}")
            .header("Content-Type", "application/json")
            .header("Prefer", "resolution=merge-duplicates")
            .post(payload.toString().toRequestBody(CloudSyncManager.jsonMediaType))
            .build()
        // An HTTP error status is thrown like an I/O error, so the catch logs it.
        CloudSyncManager.executeOrThrow(request)
    } catch (e: Exception) {
        Log.w("CloudSyncManager", "Realtime sync track failed: ${e.message}")
    }
}
