/*
 * Moves a track one slot earlier in a playlist. It reads the ordered list, swaps the track with
 * the one before it, and saves every id in the new order, then toasts and dismisses.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track

suspend fun moveTrackUpInPlaylist(
    repository: PrismRepository,
    currentPlaylistId: String,
    context: Context,
    strings: AppStrings,
    onDismiss: () -> Unit,
    track: Track
) {
    val ordered = repository
        .getOrderedTracksForPlaylist(currentPlaylistId)
        .toMutableList()

    val index = ordered.indexOfFirst { it.id == track.id }

    // index > 0 rejects both -1 (track not found) and the first track; in those cases nothing is
    // written or toasted.
    if (index > 0) {
        val previous = ordered[index - 1]
        ordered[index - 1] = ordered[index]
        ordered[index] = previous

        repository.reorderPlaylistTracks(
            currentPlaylistId,
            ordered.map { it.id }
        )

        android.widget.Toast.makeText(
            context,
            strings.queueMoveUpAction,
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }

    onDismiss()
}
