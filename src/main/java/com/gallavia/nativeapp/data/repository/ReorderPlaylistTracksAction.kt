/*
 * Saves a playlist's new track order locally, then reports that order to cloud sync on a
 * best-effort basis.
 */
package com.gallavia.nativeapp.data.repository

import com.gallavia.nativeapp.data.sync.CloudSyncManager

internal suspend fun reorderPlaylistTracksAction(repository: PrismRepository, playlistId: String, trackIdsInOrder: List<String>) {
    // Each track's position becomes its list index, so the list [a, b, c] stores a=0, b=1 and c=2.
    trackIdsInOrder.forEachIndexed { index, trackId ->
        repository.playlistDao.updateTrackOrder(playlistId, trackId, index)
    }
    try {
        CloudSyncManager.notifyPlaylistTracksReordered(playlistId, trackIdsInOrder)
    } catch (_: Exception) {
        // Sync errors are ignored; the local order is already saved.
    }
}
