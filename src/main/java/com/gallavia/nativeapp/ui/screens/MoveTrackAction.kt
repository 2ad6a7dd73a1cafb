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
    private val data: DetailScreenData
) : () -> Unit {
    override fun invoke() {
        // Swaps the track with its predecessor to move it up one place. Index 0 is already first,
        // so nothing happens. The index must be below the list size.
        if (index > 0) {
            val mutableList = effectiveTrackList.toMutableList()
            val track = mutableList[index]
            mutableList[index] = mutableList[index - 1]
            mutableList[index - 1] = track
            scope.launch {
                // The whole reordered id list is saved, not just the swapped pair.
                repository.reorderPlaylistTracks(data.id, mutableList.map { it.id })
            }
        }
    }
}
