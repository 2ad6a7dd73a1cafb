package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

/**
 * Passes the filtered favorites list, not the unfiltered one, along with the chosen track.
 */
internal class PlayFavoriteTrackAction(
    private val track: Track,
    private val filteredFavTracks: List<Track>
) : () -> Unit {
    override fun invoke() {
        PlayerController.playTrack(track, filteredFavTracks)
    }
}
