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

// Item content of the artist track list in HomeScreen: a track row followed by a spacer.
class HomeScreenTrackItem(
    private val items: List<Track>,
    private val artistTracks: State<List<Track>>,
    private val viewModel: HomeViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // The State holder is the remember key, not its current list, so a list change alone does
        // not rebuild the handler.
        TrackRowItem(track, remember(track, artistTracks, viewModel) { ArtistTrackClick(track, viewModel, artistTracks) })
        // Adds an 8dp gap after every row, including the last.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/** HomeScreen's artist sheet row: this item content, queueing the artist's list as it stands. */
@Composable
internal fun LazyItemScope.ArtistTrackCard(tracks: List<Track>, index: Int, model: HomeViewModel) =
    HomeScreenTrackItem(tracks, rememberUpdatedState(tracks), model)(this, index)
