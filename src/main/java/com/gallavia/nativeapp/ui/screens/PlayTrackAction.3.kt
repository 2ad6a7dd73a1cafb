package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

private class PlayTrackAction(private val track: Track, private val suggestedTracks: MutableState<List<Track>>) : () -> Unit {
    override operator fun invoke() {
        // Reads suggestedTracks at click time, so the latest suggestions are passed.
        PlayerController.playTrack(track, suggestedTracks.value)
    }
}
