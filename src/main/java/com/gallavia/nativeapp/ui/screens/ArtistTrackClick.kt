/*
 * Click handler for a track in the artist modal: it starts playback with the artist's tracks as
 * the queue, then closes the modal.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.State
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

internal class ArtistTrackClick(
    private val track: Track,
    private val viewModel: HomeViewModel,
    private val artistTracks: State<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        // Reading artistTracks here, at click time, queues the list that is current when tapped
        // rather than when the handler was built.
        PlayerController.playTrack(track, artistTracks.value)
        viewModel.dismissArtistModal()
    }
}
