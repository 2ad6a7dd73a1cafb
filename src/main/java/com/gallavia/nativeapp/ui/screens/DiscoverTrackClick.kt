/*
 * Click handler for a discover row; it reads discoverTracks.value when tapped, so playback queues
 * the latest feed rather than the one at creation.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.State
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

internal class DiscoverTrackClick(
    private val track: Track,
    private val discoverTracks: State<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        PlayerController.playTrack(track, discoverTracks.value)
    }
}
