/*
 * Renders one trending-hits track row by index, drawing the track row and an 8 dp gap beneath it.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.components.TrackRowItem

internal fun TrendingHitsItem(items: List<Track>, trendingHits: State<List<Track>>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val track = items[index]

    val onPlayTrack = remember(track, trendingHits) {
        // Keyed on the track and the State object, so recompositions reuse this callback; the
        // State is read on click, so an updated list needs no new callback.
        playTrendingTrack(track, trendingHits)
    }

    TrackRowItem(
        track = track,
        onClick = onPlayTrack
    )
    Spacer(modifier = Modifier.height(8.dp))
}
