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
) {
    // Swaps the track with the next one and saves the new order.
    operator fun invoke() {
        // Skips the last row and lists shorter than two, so index + 1 stays in bounds.
        if (index < effectiveTrackList.size - 1) {
            // Swaps on a copy; the given list is not changed and the new order only reaches the
            // repository.
            val newList = effectiveTrackList.toMutableList()
            val item = newList[index]
            newList[index] = newList[index + 1]
            newList[index + 1] = item
            scope.launch { reorderPlaylistTracks(repository, data, newList) }
        }
    }
}
