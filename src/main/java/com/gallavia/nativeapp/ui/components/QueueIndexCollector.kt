package com.gallavia.nativeapp.ui.components

import androidx.compose.runtime.State
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController
import kotlinx.coroutines.flow.FlowCollector

// Starts playback of the queue entry at the emitted index unless it is already the current track.
internal class QueueIndexCollector(
    private val currentQueue: List<Track>,
    private val trackState: State<Track?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Negative or out-of-range indices are ignored instead of throwing.
        if (value >= 0 && value < currentQueue.size) {
            val newTrack = currentQueue[value]
            // Re-emitting the playing track's index does nothing. With no current track, any valid
            // index starts playback.
            if (newTrack.id != trackState.value?.id) {
                PlayerController.playTrack(newTrack, currentQueue)
            }
        }
    }
}
