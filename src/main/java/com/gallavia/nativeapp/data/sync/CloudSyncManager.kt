/*
 * Keeps the local music library and the cloud copy in step over a REST API. Each public notice
 * reads the signed-in user and hands it to a per-user overload. The fetch and upload functions are
 * the network layer: they build a request against REST_URL with an apikey header and a bearer
 * token, and they block on OkHttp's execute. Rows come back as JSON arrays that are parsed field
 * by field with defaults, and uploads are POSTs that act as upserts on the listed conflict
 * columns. isSyncing and lastSyncedAt are the shared state the UI observes, and init should run
 * first so lastSyncedAt holds the stored time and not 0.
 */
package com.gallavia.nativeapp.data.sync

import android.content.Context
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.data.network.OutsideHosts
import com.gallavia.nativeapp.model.Track
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** One row of user_playlist_tracks: the track as stored with it and its place in the playlist. */
data class RemotePlaylistTrack(val playlistId: String, val track: Track, val orderIndex: Int)

/**
 * Sends each library change to the Supabase-style REST API (the same tables and columns as the
 * notify* functions) and merges the cloud and the device both ways in [syncAll]. Every notice does
 * nothing while nobody is signed in.
 */
object CloudSyncManager {
    /**
     * Each path is appended after a slash; OutsideHosts.interceptor on the client may then send
     * the https host elsewhere.
     */
    private const val REST_URL = "https://prism-sync.example/rest/v1"
    /**
     * Sent as the apikey header on every request, together with the caller's bearer token.
     */
    private const val API_KEY = "<SUPABASE_PUBLISHABLE_KEY>"
    private const val PREFS_NAME = "prism_sync_prefs"
    /**
     * Epoch-millis time of the last full sync; a missing key reads as 0.
     */
    private const val KEY_LAST_SYNCED = "last_synced_timestamp"

    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One shared client for every call. Calls use blocking execute, so callers must already be off
     * the main thread, as syncAll is on Dispatchers.IO.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(OutsideHosts.interceptor)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Mutable backing kept internal so code in this module can set it; outside readers only get
     * the read-only isSyncing view.
     */
    internal val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    /**
     * Stays 0 until init restores a stored time or a sync records one.
     */
    internal val _lastSyncedAt = MutableStateFlow(0L)
    val lastSyncedAt: StateFlow<Long> = _lastSyncedAt.asStateFlow()

    /** Restores the time of the last full sync that syncAllBody stored. */
    fun init(context: Context) {
        // MODE_PRIVATE prefs; if nothing was ever stored, the 0L default leaves lastSyncedAt at 0.
        _lastSyncedAt.value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SYNCED, 0L)
    }

    /** Full two-way sync; false when signed out or when a step fails. */
    suspend fun syncAll(context: Context): Boolean = withContext(Dispatchers.IO) { syncAllBody(context) }

    // --- Public notices: the signed-in user is handed to the per-user overload of the same name ---

    suspend fun notifyTrackSaved(track: Track) {
        // When currentUser holds null, the elvis return ends the call at once, so a change made
        // while signed out is dropped, not queued.
        notifyTrackSaved(AuthManager.currentUser.value ?: return, track)
    }

    /**
     * This notice is not suspend, so the overload it calls is a plain function as well, and it can
     * be called outside a coroutine.
     */
    fun notifyTracksSaved(tracks: List<Track>) {
        notifyTracksSaved(AuthManager.currentUser.value ?: return, tracks)
    }

    suspend fun notifyFavoriteChanged(track: Track, isFavorite: Boolean) {
        notifyFavoriteChanged(AuthManager.currentUser.value ?: return, track, isFavorite)
    }

    suspend fun notifyTrackDeleted(trackId: String) {
        notifyTrackDeleted(AuthManager.currentUser.value ?: return, trackId)
    }

    suspend fun notifyPlaylistCreatedOrUpdated(playlist: PlaylistEntity) {
        notifyPlaylistCreatedOrUpdated(AuthManager.currentUser.value ?: return, playlist)
    }

    suspend fun notifyPlaylistTrackAdded(playlistId: String, track: Track, orderIndex: Int) {
        notifyPlaylistTrackAdded(AuthManager.currentUser.value ?: return, playlistId, track, orderIndex)
    }

    suspend fun notifyPlaylistTrackRemoved(playlistId: String, trackId: String) {
        notifyPlaylistTrackRemoved(AuthManager.currentUser.value ?: return, playlistId, trackId)
    }

    suspend fun notifyPlaylistDeleted(playlistId: String) {
        notifyPlaylistDeleted(AuthManager.currentUser.value ?: return, playlistId)
    }

    suspend fun notifyPlaylistTracksReordered(playlistId: String, trackIds: List<String>) {
        // The argument order differs from the other notices because the overload takes the track
        // ids first, then the user, then the playlist id.
        notifyPlaylistTracksReordered(trackIds, AuthManager.currentUser.value ?: return, playlistId)
    }

    // --- REST calls used by syncAllBody and the playlist notices; a failed call throws ---

    fun fetchRemoteLibrary(accessToken: String, userId: String): List<Track> =
        get("user_library?user_id=eq.$userId", accessToken).map { trackOf(it) }

    /**
     * Missing or null fields fall back: name and description become "", auto_download becomes
     * false, and created_at becomes the current time if it is absent or not a whole number.
     * isCurated is never read, so every fetched playlist has false.
     */
    fun fetchRemotePlaylists(accessToken: String, userId: String): List<PlaylistEntity> =
        get("user_playlists?user_id=eq.$userId", accessToken).map { row ->
            PlaylistEntity(
                id = row.str("id"),
                name = row.str("name"),
                description = row.str("description"),
                autoDownload = row["auto_download"]?.jsonPrimitive?.booleanOrNull ?: false,
                coverUrl = row["cover_url"]?.jsonPrimitive?.contentOrNull,
                createdAt = row["created_at"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis(),
            )
        }

    /**
     * The track is parsed from the same row. These rows carry no is_favorite, so each track comes
     * back with false there, and a missing order_index becomes 0.
     */
    fun fetchRemotePlaylistTracks(accessToken: String, userId: String): List<RemotePlaylistTrack> =
        get("user_playlist_tracks?user_id=eq.$userId", accessToken).map { row ->
            RemotePlaylistTrack(
                playlistId = row.str("playlist_id"),
                track = trackOf(row),
                orderIndex = row["order_index"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }

    /**
     * All tracks go in one POST as a JSON array, so an empty list sends an empty array. With
     * on_conflict user_id,track_id, a track already in the cloud has its columns overwritten.
     * Local-only fields such as filePath and isOffline are not sent.
     */
    fun uploadLibraryTracks(accessToken: String, userId: String, tracks: List<TrackEntity>) {
        val rows = buildJsonArray {
            tracks.forEach { track ->
                add(buildJsonObject {
                    put("user_id", userId)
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
        upsert("user_library?on_conflict=user_id,track_id", accessToken, rows.toString())
    }

    fun uploadPlaylist(accessToken: String, userId: String, playlist: PlaylistEntity) {
        val row = buildJsonObject {
            put("id", playlist.id)
            put("user_id", userId)
            put("name", playlist.name)
            put("description", playlist.description)
            put("auto_download", playlist.autoDownload)
            // A null coverUrl is written as JSON null.
            put("cover_url", playlist.coverUrl)
            // Sent as epoch millis, which fetchRemotePlaylists reads back with longOrNull.
            put("created_at", playlist.createdAt)
        }
        upsert("user_playlists?on_conflict=user_id,id", accessToken, row.toString())
    }

    /**
     * The upsert key is user, playlist and track, so adding the same track again only updates its
     * order_index and metadata.
     */
    fun uploadPlaylistTrack(accessToken: String, userId: String, playlistId: String, track: Track, orderIndex: Int) {
        val row = buildJsonObject {
            put("user_id", userId)
            put("playlist_id", playlistId)
            put("track_id", track.id)
            put("order_index", orderIndex)
            put("title", track.title)
            put("artist", track.artist)
            put("album", track.album)
            put("duration_seconds", track.durationSeconds)
            put("artwork_url", track.artworkUrl)
            put("stream_url", track.streamUrl)
        }
        upsert("user_playlist_tracks?on_conflict=user_id,playlist_id,track_id", accessToken, row.toString())
    }

    private fun request(path: String, accessToken: String): Request.Builder = Request.Builder()
        .url("$REST_URL/$path")
        .header("apikey", API_KEY)
        .header("Authorization", "Bearer $accessToken")

    /**
     * The body is read before the status check. A non-2xx reply throws IOException with the code.
     * A body that is not a top-level array of objects makes jsonArray or jsonObject throw.
     */
    private fun get(path: String, accessToken: String): List<JsonObject> =
        httpClient.newCall(request(path, accessToken).get().build()).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) throw IOException("GET $path failed (${response.code})")
            json.parseToJsonElement(body).jsonArray.map { it.jsonObject }
        }

    /** Runs a realtime notice; an HTTP error status is thrown like an I/O error, for the notice's catch to log. */
    internal fun executeOrThrow(request: Request) {
        // use closes the response even when the status check throws.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        }
    }

    private fun upsert(path: String, accessToken: String, body: String) {
        val request = request(path, accessToken)
            .header("Content-Type", "application/json")
            .header("Prefer", "resolution=merge-duplicates")
            .post(body.toRequestBody(jsonMediaType))
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("POST $path failed (${response.code})")
        }
    }

    /**
     * A missing key or a JSON null gives "", and a number or boolean gives its text, for example 5
     * gives "5".
     */
    private fun JsonObject.str(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull ?: ""

    /**
     * The id comes from track_id, not id. filePath and localArtworkPath are left unset, so a
     * fetched track has no local file.
     */
    private fun trackOf(row: JsonObject): Track = Track(
        id = row.str("track_id"),
        title = row.str("title"),
        artist = row.str("artist"),
        album = row.str("album"),
        durationSeconds = row["duration_seconds"]?.jsonPrimitive?.longOrNull ?: 0L,
        artworkUrl = row.str("artwork_url"),
        streamUrl = row.str("stream_url"),
        isFavorite = row["is_favorite"]?.jsonPrimitive?.booleanOrNull ?: false,
    )
}
