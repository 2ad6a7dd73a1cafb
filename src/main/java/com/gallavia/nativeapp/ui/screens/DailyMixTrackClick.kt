/*
 * Click handler for a daily-mix row; it reads dailyMix.value when tapped, so playback queues the
 * latest mix rather than the one at creation.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.State
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

internal class DailyMixTrackClick(
    private val track: Track,
    private val dailyMix: State<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        PlayerController.playTrack(track, dailyMix.value)
    }
}
