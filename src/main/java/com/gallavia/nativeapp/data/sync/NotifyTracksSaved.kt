/*
 * Upserts a user's tracks into a remote library table with a single POST of a JSON array, one
 * object per track tagged with the user's id. The on_conflict columns and the Prefer header make
 * the server merge rows that share user_id and track_id. Any exception, from building the body or
 * from the call, is logged and swallowed, so callers get no failure signal. The media type and the
 * executeOrThrow helper come from CloudSyncManager.
 */
package com.gallavia.nativeapp.data.sync

import android.util.Log
import com.gallavia.nativeapp.data.auth.UserSession
import com.gallavia.nativeapp.model.Track
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal fun CloudSyncManager.notifyTracksSaved(user: UserSession, tracks: List<Track>) {
    try {
        // An empty list yields the body "[]", and the request is still sent.
        val array = buildJsonArray {
            tracks.forEach { track ->
                add(buildJsonObject {
                    put("user_id", user.userId)
                    put("track_id", track.id)
                    put("title", track.title)
                    put("artist", track.artist)
                    put("album", track.album)
                    put("duration_seconds", track.durationSeconds)
                    put("artwork_url", track.artworkUrl)
                    put("stream_url", track.streamUrl)
                    put("is_favorite", track.isFavorite)
                })
            }
        }
        
        val request = Request.Builder()
            .url("https://prism-sync.example/rest/v1/user_library?on_conflict=user_id,track_id")
            .header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
            .header("Authorization", "Bearer ${user.accessToken}")
            .header("Content-Type", "application/json")
            .header("Prefer", "resolution=merge-duplicates")
            .post(array.toString().toRequestBody(jsonMediaType))
            .build()
            
        // execute() blocks, so callers must be off the main thread. Closing frees the connection.
        // An HTTP error status is thrown like an I/O error, so the catch logs it.
        CloudSyncManager.executeOrThrow(request)
    } catch (e: Exception) {
        // Only the exception message is logged, so a null message shows as "null".
        Log.w("CloudSyncManager", "Realtime sync batch tracks failed: ${e.message}")
    }
}
