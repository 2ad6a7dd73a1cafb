/*
 * Creates a click callback that plays a track with the trending hits list as read at click time.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.State
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

internal fun playTrendingTrack(track: Track, trendingHits: State<List<Track>>) = object : Function0<Unit> {
    override fun invoke() {
        PlayerController.playTrack(track, trendingHits.value)
    }
}
