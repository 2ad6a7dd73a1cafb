package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

/**
 * Passes the filtered list, not the unfiltered one, along with the chosen track.
 */
private class PlayTrackAction(
    private val track: Track,
    private val filteredAllTracks: List<Track>
) : () -> Unit {
    override fun invoke() {
        PlayerController.playTrack(track, filteredAllTracks)
    }
}
