package com.gallavia.nativeapp.ui.components

import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

private class PlayTrackAction(
    val track: Track,
    val tracksToDisplay: List<Track>
) : () -> Unit {
    /**
     * The whole displayed list is passed along with the chosen track.
     */
    override fun invoke() {
        PlayerController.playTrack(track, tracksToDisplay)
    }
}
