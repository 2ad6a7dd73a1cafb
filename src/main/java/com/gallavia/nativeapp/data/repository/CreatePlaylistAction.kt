/*
 * Builds a playlist whose id is "pl-" plus the current time in milliseconds, inserts it, then
 * notifies cloud sync. Any exception from sync is ignored, so the stored playlist is returned
 * either way.
 */
package com.gallavia.nativeapp.data.repository

import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.sync.CloudSyncManager

/**
 * Creates and stores a new playlist for [PrismRepository] and notifies cloud sync.
 */
internal class CreatePlaylistAction(
    private val name: String,
    private val description: String,
    private val repository: PrismRepository,
) {
    suspend fun execute(): PlaylistEntity {
        val playlist =
            PlaylistEntity(
                id = "pl-${System.currentTimeMillis()}",
                name = name,
                description = description,
            )
        repository.playlistDao.insertPlaylist(playlist)
        try {
            CloudSyncManager.notifyPlaylistCreatedOrUpdated(playlist)
        } catch (_: Exception) {
        }
        return playlist
    }
}
