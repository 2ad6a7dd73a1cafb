/*
 * Moves one track of a playlist's current list up or down by a single place, then saves the whole
 * new id order in the background.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveTrackAction(
    private val index: Int,
    private val effectiveTrackList: List<Track>,
    private val scope: CoroutineScope,
    private val repository: PrismRepository,
    private val data: DetailScreenData,
    // false moves the track up one place, true moves it down one place.
    private val down: Boolean = false,
) : () -> Unit {
    override fun invoke() {
        if (down) {
            moveDown()
            return
        }
        // The first track has no place above it, so index 0 does nothing; for example, index 2
        // swaps with index 1, and the full order is sent as ids.
        if (index > 0) {
            // This works on a copy, so the caller's list stays unchanged.
            val mutableList = effectiveTrackList.toMutableList()
            val track = mutableList[index]
            mutableList[index] = mutableList[index - 1]
            mutableList[index - 1] = track
            scope.launch {
                repository.reorderPlaylistTracks(data.id, mutableList.map { it.id })
            }
        }
    }

    // Swaps the track with the next one and saves the new order.
    private fun moveDown() {
        // The last track cannot go lower, so the call does nothing at the final index.
        if (index < effectiveTrackList.size - 1) {
            val newList = effectiveTrackList.toMutableList()
            val item = newList[index]
            newList[index] = newList[index + 1]
            newList[index + 1] = item
            scope.launch { reorderPlaylistTracks(repository, data, newList) }
        }
    }
}
