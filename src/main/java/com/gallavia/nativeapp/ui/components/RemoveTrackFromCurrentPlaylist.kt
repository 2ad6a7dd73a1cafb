/*
 * Removes a track from the playlist currently shown, then always toasts and dismisses.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track

suspend fun removeTrackFromCurrentPlaylist(
    currentPlaylistId: String,
    repository: PrismRepository,
    track: Track,
    context: Context,
    strings: AppStrings,
    onDismiss: () -> Unit
) {
    // The favorites list is not a real playlist; removing from it means unfavoriting.
    if (currentPlaylistId.equals("favorites", ignoreCase = true)) {
        // Because this is a toggle, it removes only if the track is favorited; the id check
        // ignores case, so "Favorites" also comes here.
        repository.toggleFavorite(track)
    } else {
        // Any other id goes to removeTrackFromPlaylist by track id.
        repository.removeTrackFromPlaylist(currentPlaylistId, track.id)
    }
    android.widget.Toast.makeText(
        context,
        strings.trackActionRemoveFromPlaylist,
        android.widget.Toast.LENGTH_SHORT
    ).show()
    onDismiss()
}
