/*
 * Stores one track locally, either as a favorite or as a playlist entry, then records a taste
 * action, may queue a download and notifies cloud sync. The favorites branch returns early, so the
 * two branches never both run. Both branches make sure a TrackEntity row exists before flagging or
 * linking it. Sync errors are swallowed, so the local writes stand even when sync fails.
 */
package com.gallavia.nativeapp.data.repository

import android.content.Context
import com.gallavia.nativeapp.data.local.entity.PlaylistTrackCrossRef
import com.gallavia.nativeapp.data.local.entity.TasteActionEntity
import com.gallavia.nativeapp.data.local.entity.TrackEntity
import com.gallavia.nativeapp.data.sync.CloudSyncManager
import com.gallavia.nativeapp.download.DownloadManager
import com.gallavia.nativeapp.model.Track

/**
 * Adds [track] to the playlist [playlistId] for [PrismRepository].
 *
 * The "favorites" id (any case) marks the track as favorite instead of
 * adding it to a playlist.
 */
internal class AddTrackToPlaylistAction(
    private val playlistId: String,
    private val repository: PrismRepository,
    private val track: Track,
) {
    suspend fun execute() {
        // The match ignores case, so "Favorites" also takes this branch and never touches the
        // playlist tables.
        if (playlistId.equals("favorites", ignoreCase = true)) {
            val existing = repository.trackDao.getTrackById(track.id)
            // A missing track is inserted already flagged as favorite. An existing row only has
            // its flag set, which keeps its other stored fields.
            if (existing == null) {
                repository.trackDao.insertTrack(TrackEntity.fromTrack(track).copy(isFavorite = true))
            } else {
                repository.trackDao.setFavorite(track.id, true)
            }
            repository.tasteDao.recordAction(
                TasteActionEntity(
                    trackId = track.id,
                    artist = track.artist,
                    title = track.title,
                    actionType = "LIKE",
                ),
            )
            // If the preference has never been written, it reads as false and nothing is
            // downloaded.
            val autoDownload =
                repository.context
                    .getSharedPreferences(
                        "prism_settings",
                        Context.MODE_PRIVATE,
                    ).getBoolean("auto_download_favs", false)
            // A track that is already downloaded is not queued again.
            if (autoDownload && !repository.isTrackDownloaded(track.id)) {
                DownloadManager
                    .getInstance(repository.context)
                    .enqueueDownload(track)
            }
            try {
                CloudSyncManager.notifyFavoriteChanged(track, true)
            } catch (_: Exception) {
            }
            return
        }

        // The track row is inserted only when absent, so the cross-ref below refers to a stored
        // track.
        val trackExists = repository.trackDao.getTrackById(track.id) != null
        if (!trackExists) {
            repository.trackDao.insertTrack(TrackEntity.fromTrack(track))
        }
        // This appends at the end. With order indexes 0..4 the max is 4, so the new index is 5. An
        // empty playlist yields null, so -1 + 1 gives 0.
        val maxOrder = repository.playlistDao.getMaxOrderIndex(playlistId) ?: -1
        val newOrder = maxOrder + 1
        repository.playlistDao.addTrackToPlaylist(
            PlaylistTrackCrossRef(
                playlistId = playlistId,
                trackId = track.id,
                addedAt = System.currentTimeMillis(),
                orderIndex = newOrder,
            ),
        )
        repository.tasteDao.recordAction(
            TasteActionEntity(
                trackId = track.id,
                artist = track.artist,
                title = track.title,
                actionType = "PLAYLIST_ADD",
            ),
        )
        val playlist = repository.playlistDao.getPlaylistById(playlistId)
        // If the playlist id is not found, playlist is null and the comparison is false, so no
        // download is queued.
        if (playlist?.autoDownload == true && !repository.isTrackDownloaded(track.id)) {
            DownloadManager
                .getInstance(repository.context)
                .enqueueDownload(track)
        }
        try {
            // Sync receives the same order index that was stored locally.
            CloudSyncManager.notifyPlaylistTrackAdded(playlistId, track, newOrder)
        } catch (_: Exception) {
        }
    }
}
