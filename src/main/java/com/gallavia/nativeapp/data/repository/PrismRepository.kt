/*
 * Keeps the app's local music library in the Room database and connects its changes to downloads,
 * taste tracking and cloud sync. Track, playlist and taste DAOs all come from one PrismDatabase,
 * and reads are exposed as flows or suspend calls. Each suspend call moves to Dispatchers.IO,
 * writes through the DAOs and then reacts to the write: it may read the "prism_settings"
 * preferences to queue downloads, record a TasteActionEntity, or tell CloudSyncManager, and it
 * ignores errors from the sync call. Some playlist operations are handed to separate action
 * objects that receive the repository itself.
 */
package com.gallavia.nativeapp.data.repository

import android.content.Context
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.data.local.dao.ArtistAffinity
import com.gallavia.nativeapp.data.local.dao.PlaylistDao
import com.gallavia.nativeapp.data.local.dao.TasteDao
import com.gallavia.nativeapp.data.local.dao.TrackDao
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.local.entity.PlaylistTrackCrossRef
import com.gallavia.nativeapp.data.local.entity.TasteActionEntity
import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.data.local.relation.PlaylistWithTracks
import com.gallavia.nativeapp.data.sync.CloudSyncManager
import com.gallavia.nativeapp.download.DownloadManager
import com.gallavia.nativeapp.model.Track
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The context and DAOs are internal rather than private, so the action objects that receive this
 * repository can reach them within the module.
 */
class PrismRepository(internal val context: Context) {
    private val database = PrismDatabase.getInstance(context)
    internal val trackDao = database.trackDao()
    internal val playlistDao = database.playlistDao()
    internal val tasteDao = database.tasteDao()

    /**
     * This flow and the next two are created once, when the repository is built, and each wraps
     * the matching DAO flow in its own mapping flow class.
     */
    val allTracksFlow: Flow<List<Track>> = AllTracksMappingFlow(trackDao.getAllTracksFlow())

    val offlineTracksFlow: Flow<List<Track>> = OfflineTracksMappingFlow(trackDao.getOfflineTracksFlow())

    val favoriteTracksFlow: Flow<List<Track>> = FavoriteTracksMappingFlow(trackDao.getFavoriteTracksFlow())

    /**
     * Playlist flows pass straight through without mapping, so callers get PlaylistEntity and
     * PlaylistWithTracks objects rather than Track.
     */
    val allPlaylistsFlow: Flow<List<PlaylistEntity>> = playlistDao.getAllPlaylistsFlow()
    val allPlaylistsWithTracksFlow: Flow<List<PlaylistWithTracks>> = playlistDao.getAllPlaylistsWithTracksFlow()

    /**
     * This is not a suspend function, so nothing runs until a caller collects the returned flow.
     */
    fun getPlaylistTracksFlow(playlistId: String): Flow<PlaylistWithTracks?> {
        return playlistDao.getPlaylistWithTracksFlow(playlistId)
    }

    suspend fun getPlaylistWithTracks(playlistId: String): PlaylistWithTracks? = withContext(Dispatchers.IO) {
        playlistDao.getPlaylistWithTracks(playlistId)
    }

    suspend fun saveTrack(track: Track) = withContext(Dispatchers.IO) {
        // A row is inserted only when the id is new, so a track that is already stored keeps its
        // favorite flag, offline path and play count.
        val existing = trackDao.getTrackById(track.id)
        if (existing == null) {
            trackDao.insertTrack(TrackEntity.fromTrack(track))
        }
        
        // Automatic download check
        val prefs = context.getSharedPreferences("prism_settings", Context.MODE_PRIVATE)
        // The preference is read on every call, so changing the setting affects the next save. A
        // missing key counts as false.
        val isAutoDownloadEnabled = prefs.getBoolean("auto_download_all_library", false)
        
        // The file check stops a track that already has a large enough file from being queued
        // again.
        if (isAutoDownloadEnabled && !isTrackDownloaded(track.id)) {
            try {
                DownloadManager.getInstance(context).enqueueDownload(track)
            } catch (e: Exception) {
            }
        }
        
        // Any sync failure is dropped, so the local insert stands either way.
        try {
            CloudSyncManager.notifyTrackSaved(track)
        } catch (e: Exception) {
        }
    }

    suspend fun saveTracks(tracks: List<Track>) = withContext(Dispatchers.IO) {
        // Unlike saveTrack, this inserts every entity without first checking for existing rows, so
        // what happens to existing rows depends on the DAO's insert.
        trackDao.insertTracks(tracks.map { TrackEntity.fromTrack(it) })
        
        // Automatic download check
        val prefs = context.getSharedPreferences("prism_settings", Context.MODE_PRIVATE)
        val isAutoDownloadEnabled = prefs.getBoolean("auto_download_all_library", false)
        
        if (isAutoDownloadEnabled) {
            // Each track gets the file and DAO check in isTrackDownloaded, which is acceptable
            // here because this block already runs on Dispatchers.IO.
            val tracksToDownload = tracks.filter { !isTrackDownloaded(it.id) }
            val downloadManager = DownloadManager.getInstance(context)
            tracksToDownload.forEach { track ->
                downloadManager.enqueueDownload(track)
            }
        }
        
        try {
            CloudSyncManager.notifyTracksSaved(tracks)
        } catch (e: Exception) {
        }
    }

    suspend fun saveDownloadedTrack(
        trackId: String,
        title: String,
        artist: String,
        duration: Long = 0L,
        filePath: String,
        artworkLocalPath: String?,
        remoteArtworkUrl: String?
    ) = withContext(Dispatchers.IO) {
        val existing = trackDao.getTrackById(trackId)
        // For a known track only the offline fields change, and the title, artist and duration
        // arguments are not written.
        if (existing != null) {
            // A failure while reading the file size falls back to 0.
            val sizeBytes = try { File(filePath).length() } catch(e: Exception) { 0L }
            // Keeps the artwork path already stored when no new local artwork path is given.
            val finalArtworkPath = artworkLocalPath ?: existing.localArtworkPath
            trackDao.markAsOffline(trackId, filePath, sizeBytes, finalArtworkPath)
        } else {
            // New track item
            val newEntity = TrackEntity(
                id = trackId,
                title = title,
                artist = artist,
                durationSeconds = duration,
                artworkUrl = remoteArtworkUrl ?: "",
                localArtworkPath = artworkLocalPath,
                filePath = filePath,
                isOffline = true
            )
            trackDao.insertTrack(newEntity)
        }
        // Record download action for taste engine
        tasteDao.recordAction(TasteActionEntity(
            trackId = trackId,
            artist = artist,
            title = title,
            actionType = "DOWNLOAD"
        ))
    }

    suspend fun getOfflineTracksList(): List<Track> = withContext(Dispatchers.IO) {
        trackDao.getOfflineTracksList().map { it.toTrack() }
    }

    /**
     * The DAO query here is synchronous and runs on the caller's thread. A track counts as
     * downloaded through either of two files: the fixed path prism_music/<id>.prism under
     * filesDir, or the filePath stored on an offline row. Both must be longer than 50000 bytes, so
     * a 40000-byte file fails both checks and the result is false. Any exception also gives false.
     */
    fun isTrackDownloaded(trackId: String): Boolean {
        try {
            val musicDir = File(context.filesDir, "prism_music")
            val targetFile = File(musicDir, "$trackId.prism")
            if (targetFile.exists() && targetFile.length() > 50000) {
                return true
            }
            val entity = trackDao.getTrackByIdSync(trackId)
            if (entity != null && entity.isOffline && entity.filePath != null && File(entity.filePath).exists() && File(entity.filePath).length() > 50000) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    suspend fun toggleFavorite(track: Track): Boolean = withContext(Dispatchers.IO) {
        val existing = trackDao.getTrackById(track.id)
        // An unknown track counts as not favorited, so the first toggle on it gives true and
        // inserts it as a favorite.
        val newFavorite = !(existing?.isFavorite ?: false)
        if (existing == null) {
            trackDao.insertTrack(TrackEntity.fromTrack(track).copy(isFavorite = newFavorite))
        } else {
            trackDao.setFavorite(track.id, newFavorite)
        }
        // Record like/unlike
        tasteDao.recordAction(TasteActionEntity(
            trackId = track.id,
            artist = track.artist,
            title = track.title,
            actionType = if (newFavorite) "LIKE" else "UNLIKE"
        ))
        
        // Auto-download if enabled
        if (newFavorite) {
            // Favorites use their own key, "auto_download_favs", and it is read only when a track
            // becomes a favorite. Unfavoriting leaves any downloaded file in place.
            val prefs = context.getSharedPreferences("prism_settings", Context.MODE_PRIVATE)
            val autoDownload = prefs.getBoolean("auto_download_favs", false)
            if (autoDownload) {
                try {
                    // The download manager is reached through PrismApplication.instance here,
                    // while the save methods call DownloadManager.getInstance.
                    PrismApplication.instance.downloadManager.enqueueDownload(track)
                } catch (e: Exception) {
                }
            }
        }
        
        try {
            CloudSyncManager.notifyFavoriteChanged(track, newFavorite)
        } catch (e: Exception) {
        }
        
        // The new favorite state is returned so the caller can update without reading the row
        // again.
        newFavorite
    }

    suspend fun recordTrackPlay(track: Track) = withContext(Dispatchers.IO) {
        // The play count and the PLAY taste action are written as two separate DAO calls.
        trackDao.incrementPlayCount(track.id)
        tasteDao.recordAction(TasteActionEntity(
            trackId = track.id,
            artist = track.artist,
            title = track.title,
            actionType = "PLAY"
        ))
    }

    suspend fun deleteTrackCompletely(trackId: String) = withContext(Dispatchers.IO) {
        // An unknown id returns at once, so no file, playlist link or sync notification is
        // touched.
        val track = trackDao.getTrackById(trackId) ?: return@withContext
        // 1. Delete physical prism file
        track.filePath?.let { path ->
            try {
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // 2. Delete artwork file
        track.localArtworkPath?.let { path ->
            try {
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // 3. Remove from playlists
        playlistDao.removeTrackFromAllPlaylists(trackId)
        // 4. Delete metadata
        trackDao.deleteTrackById(trackId)
        
        try {
            CloudSyncManager.notifyTrackDeleted(trackId)
        } catch (e: Exception) {
        }
    }

    suspend fun removeOfflineFile(trackId: String) = withContext(Dispatchers.IO) {
        // Only the audio file and the offline status are cleared. The artwork file, favorite flag
        // and playlist links stay, and neither a sync notice nor a taste action is sent.
        val track = trackDao.getTrackById(trackId) ?: return@withContext
        track.filePath?.let { path ->
            try {
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reset offline status but keep metadata
        trackDao.removeOfflineStatus(trackId)
    }

    suspend fun createPlaylist(name: String, description: String = ""): PlaylistEntity = withContext(Dispatchers.IO) {
        // Inside the withContext block, this refers to the CoroutineScope, so the repository has
        // to be named with this@PrismRepository.
        CreatePlaylistAction(name, description, this@PrismRepository).execute()
    }

    fun getOrderedTracksForPlaylistFlow(playlistId: String): Flow<List<Track>> {
        return OrderedTracksMappingFlow(playlistDao.getOrderedTracksForPlaylistFlow(playlistId))
    }

    suspend fun getOrderedTracksForPlaylist(playlistId: String): List<Track> = withContext(Dispatchers.IO) {
        playlistDao.getOrderedTracksForPlaylist(playlistId).map { it.toTrack() }
    }

    /**
     * Renumbers the listed entries from zero, so ["a","b","c"] gets indices 0, 1 and 2.
     */
    suspend fun reorderPlaylistTracks(playlistId: String, trackIdsInOrder: List<String>) = withContext(Dispatchers.IO) {
        // The renumbering is delegated to reorderPlaylistTracksAction, a function that takes the
        // repository and not an action object.
        reorderPlaylistTracksAction(this@PrismRepository, playlistId, trackIdsInOrder)
    }

    suspend fun reorderFavoriteTracks(trackIdsInOrder: List<String>) = withContext(Dispatchers.IO) {
        ReorderFavoriteTracksAction(trackIdsInOrder, this@PrismRepository).execute()
    }

    suspend fun addTrackToPlaylist(playlistId: String, track: Track) = withContext(Dispatchers.IO) {
        AddTrackToPlaylistAction(playlistId, this@PrismRepository, track).execute()
    }

    suspend fun removeTrackFromPlaylist(playlistId: String, trackId: String) = withContext(Dispatchers.IO) {
        // The local removal runs first, and only a failure of the sync notice is ignored.
        playlistDao.removeTrackFromPlaylist(playlistId, trackId)
        
        try {
            CloudSyncManager.notifyPlaylistTrackRemoved(playlistId, trackId)
        } catch (e: Exception) {
        }
    }

    suspend fun deletePlaylist(playlistId: String) = withContext(Dispatchers.IO) {
        playlistDao.deletePlaylistById(playlistId)
        
        try {
            CloudSyncManager.notifyPlaylistDeleted(playlistId)
        } catch (e: Exception) {
        }
    }

    suspend fun renamePlaylist(playlistId: String, newName: String) = withContext(Dispatchers.IO) {
        // Here the try also covers the DAO calls, so an error in the rename is dropped too. The
        // row is read again after the update so that sync receives the stored playlist.
        try {
            playlistDao.renamePlaylist(playlistId, newName)
            val updatedPlaylist = playlistDao.getPlaylistById(playlistId)
            if (updatedPlaylist != null) {
                CloudSyncManager.notifyPlaylistCreatedOrUpdated(updatedPlaylist)
            }
        } catch (e: Exception) {
        }
    }

    suspend fun setPlaylistAutoDownload(playlistId: String, autoDownload: Boolean) = withContext(Dispatchers.IO) {
        try {
            // This follows the same pattern as renamePlaylist: update the row, read it back, and
            // notify sync only if it still exists.
            playlistDao.setAutoDownload(playlistId, autoDownload)
            val updatedPlaylist = playlistDao.getPlaylistById(playlistId)
            if (updatedPlaylist != null) {
                CloudSyncManager.notifyPlaylistCreatedOrUpdated(updatedPlaylist)
            }
        } catch (e: Exception) {
        }
    }

    suspend fun deleteCuratedPlaylists() = withContext(Dispatchers.IO) {
        // Curated playlists are deleted locally only, and CloudSyncManager is not notified.
        playlistDao.deleteCuratedPlaylists()
    }

    suspend fun getTopAffinityArtists(limit: Int = 8): List<ArtistAffinity> = withContext(Dispatchers.IO) {
        // Up to limit artists are returned, eight by default, and the ranking is left to
        // tasteDao.getTopArtists.
        tasteDao.getTopArtists(limit)
    }
}
