/*
 * Draws one all-tracks row: the track at the index goes to TrackRowItem with a play handler built
 * from that track and the whole filtered list, then an 8 dp gap follows.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.components.TrackRowItem

/**
 * Renders one row of the all-tracks list; the index must be within filteredAllTracks or the lookup throws.
 */
class AllTrackItem(
    private val filteredAllTracks: List<Track>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = filteredAllTracks[index]
        // The handler is remembered with the track and the list as keys, so it is rebuilt only
        // when one of them changes.
        TrackRowItem(
            track = track,
            onClick = remember(track, filteredAllTracks) { PlayTrackAction(track, filteredAllTracks) },
        )
        Spacer(modifier = Modifier.height(8.dp))
    }
}
