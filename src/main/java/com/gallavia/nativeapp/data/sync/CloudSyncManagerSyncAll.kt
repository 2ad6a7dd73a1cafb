/*
 * Runs one full two-way sync between the local database and the signed-in user's cloud data, and
 * reports success as a Boolean. It first pulls remote playlists, playlist-track links and library
 * tracks into the local DAOs. It then pushes every local track, playlist and playlist link back
 * up. The shared CloudSyncManager flags frame the run: _isSyncing is raised before any work and
 * cleared in finally, and _lastSyncedAt is set only after every step succeeds.
 */
package com.gallavia.nativeapp.data.sync

import android.content.Context
import android.util.Log
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.data.local.entity.PlaylistTrackCrossRef
import com.gallavia.nativeapp.data.local.entity.TrackEntity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.syncAllBody(context: Context): Boolean {
    // With no signed-in session it returns false before touching the syncing flag or the database.
    val session = AuthManager.currentUser.value ?: run {
        Log.d("CloudSyncManager", "Sync skipped: User not logged in")
        return false
    }

    // A call made while a sync is already running returns true without doing any work, so callers
    // do not treat it as a failure.
    if (CloudSyncManager._isSyncing.value) {
        Log.d("CloudSyncManager", "Sync already in progress")
        return true
    }

    CloudSyncManager._isSyncing.value = true
    Log.d("CloudSyncManager", "Starting full cloud sync for user: ${session.email}")

    try {
        val db = PrismDatabase.getInstance(context)
        val trackDao = db.trackDao()
        val playlistDao = db.playlistDao()

        // 1. Pull and merge remote playlists
        val remotePlaylists = CloudSyncManager.fetchRemotePlaylists(session.accessToken, session.userId)
        remotePlaylists.forEach { remoteEntity ->
            val localPlaylist = playlistDao.getPlaylistById(remoteEntity.id)
            // Playlists that already exist locally are left untouched; the remote side only adds
            // missing ones.
            if (localPlaylist == null) {
                playlistDao.insertPlaylist(remoteEntity)
                Log.d("CloudSyncManager", "Imported remote playlist: ${remoteEntity.name} (${remoteEntity.id})")
            }
        }

        // 2. Pull and merge remote playlist-tracks
        val remotePlaylistTracks = CloudSyncManager.fetchRemotePlaylistTracks(session.accessToken, session.userId)
        remotePlaylistTracks.forEach { item ->
            val localTrack = trackDao.getTrackById(item.track.id)
            // The track row is inserted before the cross-ref, so the link refers to a stored
            // track.
            if (localTrack == null) {
                trackDao.insertTrack(TrackEntity.fromTrack(item.track))
            }
            
            // Every remote link is passed to addTrackToPlaylist, including links already present
            // locally; how a duplicate is handled depends on that DAO call.
            playlistDao.addTrackToPlaylist(
                PlaylistTrackCrossRef(
                    playlistId = item.playlistId,
                    trackId = item.track.id,
                    orderIndex = item.orderIndex
                )
            )
        }

        // 3. Pull remote library favorites and merge
        val remoteTracks = CloudSyncManager.fetchRemoteLibrary(session.accessToken, session.userId)
        remoteTracks.forEach { remoteTrack ->
            val local = trackDao.getTrackById(remoteTrack.id)
            // Missing tracks are inserted; existing ones take only the remote favorite flag, so a
            // local false and a remote true becomes true.
            if (local == null) {
                trackDao.insertTrack(TrackEntity.fromTrack(remoteTrack))
            } else if (local.isFavorite != remoteTrack.isFavorite) {
                trackDao.setFavorite(remoteTrack.id, remoteTrack.isFavorite)
            }
        }

        // 4. Push all local tracks to library
        val allLocalTracks = trackDao.getAllTracksList()
        // An empty local library skips the upload call entirely.
        if (allLocalTracks.isNotEmpty()) {
            CloudSyncManager.uploadLibraryTracks(session.accessToken, session.userId, allLocalTracks)
            Log.d("CloudSyncManager", "Uploaded ${allLocalTracks.size} library tracks to cloud")
        }

        // 5. Sync up local playlists and tracks
        val allLocalPlaylists = playlistDao.getAllPlaylistsList()
        for (localPlaylist in allLocalPlaylists) {
            CloudSyncManager.uploadPlaylist(session.accessToken, session.userId, localPlaylist)

            val crossRefs = playlistDao.getTracksForPlaylistCrossRefs(localPlaylist.id)
            for (crossRef in crossRefs) {
                val track = trackDao.getTrackById(crossRef.trackId)
                // Cross-refs whose track row no longer exists are skipped rather than uploaded.
                if (track != null) {
                    CloudSyncManager.uploadPlaylistTrack(
                        session.accessToken,
                        session.userId,
                        localPlaylist.id,
                        track.toTrack(),
                        crossRef.orderIndex
                    )
                }
            }
        }

        val now = System.currentTimeMillis()
        // This is reached only when all five steps above finish without throwing.
        CloudSyncManager._lastSyncedAt.value = now

        // The timestamp is stored in SharedPreferences so the last sync time outlives the process;
        // apply writes it asynchronously.
        context.getSharedPreferences("prism_sync_prefs", Context.MODE_PRIVATE)
            .edit()
            .putLong("last_synced_timestamp", now)
            .apply()

        Log.d("CloudSyncManager", "Full cloud sync completed successfully at $now")
        return true

    } catch (e: Exception) {
        // Any exception from a fetch, upload or DAO call stops the remaining steps, and local
        // changes already written stay in place.
        Log.e("CloudSyncManager", "Error during cloud sync", e)
        return false
    } finally {
        // This runs on every exit from the try, including both returns and errors, so a later call
        // can start a new sync.
        CloudSyncManager._isSyncing.value = false
    }
}
