/*
 * Draws one discover-feed track row followed by 8 dp of space, and a click on the row plays that
 * track queued with the whole feed. The wrapper builds a new content object on every composition,
 * but rememberUpdatedState hands it the same State instance each time, and that State always holds
 * the latest fullQueue.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.components.TrackRowItem

private class DiscoverItemContent(
    private val items: List<Track>,
    private val discoverTracks: State<List<Track>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Keyed on the track and the State object rather than its value, so the handler is rebuilt
        // only when the track changes, while feed updates still reach it through the State.
        val trackClick = remember(track, discoverTracks) { DiscoverTrackClick(track, discoverTracks) }
        TrackRowItem(track = track, onClick = trackClick)
        // The spacer sits inside each item, so the last row is also followed by 8 dp.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/** HomeScreen's discover row: this item content for tracks[index], queueing the whole feed. */
@Composable
internal fun LazyItemScope.DiscoverTrackCard(tracks: List<Track>, index: Int, fullQueue: List<Track>) =
    DiscoverItemContent(tracks, rememberUpdatedState(fullQueue))(this, index)
