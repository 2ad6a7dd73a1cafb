package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

/**
 * Wraps a track and its filtered list as a no-argument callback.
 */
internal class PlayTrackAction(
    private val track: Track,
    private val filteredTrackList: List<Track>
) : () -> Unit {
    override fun invoke() {
        PlayerController.playTrack(track, filteredTrackList)
    }
}
