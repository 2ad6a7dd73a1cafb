package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

/**
 * Passes the filtered list, not the unfiltered one, along with the chosen track.
 * Wraps a track and its filtered list as a no-argument callback.
 */
internal class PlayTrackAction(
    private val track: Track,
    private val filteredTracks: List<Track>,
    private val suggestedTracks: MutableState<List<Track>>? = null
) : () -> Unit {
    constructor(track: Track, suggestedTracks: MutableState<List<Track>>) : this(track, emptyList(), suggestedTracks)

    override fun invoke() {
        // Reads suggestedTracks at click time, so the latest suggestions are passed.
        PlayerController.playTrack(track, suggestedTracks?.value ?: filteredTracks)
    }
}
