/*
 * Turns a playlist's offline auto-download on or off, first creating and filling a stored playlist
 * when none is found. Whenever auto-download ends up on, each track not yet downloaded is queued
 * with the download manager. A toast then reports the outcome.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData

suspend fun togglePlaylistAutoDownload(
    targetDbPlaylist: PlaylistEntity?,
    isCustomPlaylist: Boolean,
    currentDbPlaylist: PlaylistEntity?,
    isAutoDownloadActive: Boolean,
    repository: PrismRepository,
    effectiveTrackList: List<Track>,
    context: android.content.Context,
    strings: com.gallavia.nativeapp.data.settings.AppStrings,
    data: DetailScreenData,
    downloadManager: com.gallavia.nativeapp.download.DownloadManager
) {
    // An explicit target wins; otherwise the current playlist is used only for custom playlists,
    // so a non-custom screen without a target always takes the create path.
    val resolvedDbPlaylist = targetDbPlaylist ?: if (isCustomPlaylist) currentDbPlaylist else null
    
    if (resolvedDbPlaylist == null) {
        // No stored playlist yet: create it, fill it and switch auto-download on.
        val newPlaylist = repository.createPlaylist(data.title)
        for (track in effectiveTrackList) {
            repository.addTrackToPlaylist(newPlaylist.id, track)
        }
        repository.setPlaylistAutoDownload(newPlaylist.id, true)

        // Only tracks not already downloaded are queued, so tracks already stored offline are not
        // queued again.
        val toDownload = effectiveTrackList.filter { !repository.isTrackDownloaded(it.id) }
        for (track in toDownload) {
            downloadManager.enqueueDownload(track)
        }
        android.widget.Toast.makeText(context, strings.autoPlaylistSavedVerb, android.widget.Toast.LENGTH_SHORT).show()
    } else {
        // The new state is the inverse of the flag passed in, not of a value read from storage.
        val newValue = !isAutoDownloadActive
        repository.setPlaylistAutoDownload(resolvedDbPlaylist.id, newValue)
        if (newValue) {
            val toDownload = effectiveTrackList.filter { !repository.isTrackDownloaded(it.id) }
            for (track in toDownload) {
                downloadManager.enqueueDownload(track)
            }
            // The toast shows how many tracks were queued; for example, 3 missing tracks give the
            // badge text followed by "(3)".
            if (toDownload.isNotEmpty()) {
                android.widget.Toast.makeText(context, "${strings.autoPlaylistGeneratedBadge} (${toDownload.size})", android.widget.Toast.LENGTH_SHORT).show()
            } else {
                android.widget.Toast.makeText(context, strings.autoPlaylistGeneratedBadge, android.widget.Toast.LENGTH_SHORT).show()
            }
        } else {
            android.widget.Toast.makeText(context, strings.offlineDownloadOff, android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
