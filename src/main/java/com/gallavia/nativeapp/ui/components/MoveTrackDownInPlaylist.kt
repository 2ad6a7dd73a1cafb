/*
 * Moves a track one slot later in a playlist. It reads the ordered tracks, swaps the track with
 * the one after it, and saves the full id order back. onDismiss runs whether or not a move
 * happened.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track

suspend fun moveTrackDownInPlaylist(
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

    // This skips a track that is not found (index -1) or already last; for example, with size 3,
    // index 2 fails 2 < 2.
    if (index >= 0 && index < ordered.size - 1) {
        val next = ordered[index + 1]
        ordered[index + 1] = ordered[index]
        ordered[index] = next

        repository.reorderPlaylistTracks(
            currentPlaylistId,
            ordered.map { it.id }
        )

        android.widget.Toast.makeText(
            context,
            strings.queueMoveDownAction,
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }

    onDismiss()
}
