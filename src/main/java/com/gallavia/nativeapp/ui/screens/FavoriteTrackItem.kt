/*
 * Draws one favorites row: the track at an index of the filtered list, in a row that fills the
 * width, plus up and down buttons while reordering with no search. Playback uses the filtered
 * list, while the move actions and the down-button bound use the full favoriteTracks state along
 * with the coroutine scope and repository. Every row ends with an 8 dp gap.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.components.TrackRowItem
import kotlinx.coroutines.CoroutineScope

/**
 * Reading the two MutableState values during composition ties this row to them, so toggling
 * reordering or typing a query recomposes it.
 */
class FavoriteTrackItem(
    private val filteredFavTracks: List<Track>,
    private val isFavReorderingActive: MutableState<Boolean>,
    private val favSearchQuery: MutableState<String>,
    private val favoriteTracks: State<List<Track>>,
    private val coroutineScope: CoroutineScope,
    private val repository: PrismRepository,
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = filteredFavTracks[index]
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the track row all the width left over after the move buttons.
            Box(modifier = Modifier.weight(1f)) {
                TrackRowItem(
                    track = track,
                    onClick = remember(track, filteredFavTracks) { PlayTrackAction(track, filteredFavTracks) },
                )
            }
            // Move controls are only offered while reordering and no search filter is applied
            if (isFavReorderingActive.value && favSearchQuery.value.isBlank()) {
                Row(modifier = Modifier.padding(start = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = remember(favoriteTracks, index, coroutineScope, repository) {
                            MoveUpAction(index, coroutineScope, favoriteTracks, repository)
                        },
                        modifier = Modifier.size(34.dp),
                        enabled = index > 0,
                    ) {
                        MoveUpIcon(strings, index)
                    }
                    IconButton(
                        onClick = remember(favoriteTracks, index, coroutineScope, repository) {
                            MoveDownAction(index, coroutineScope, favoriteTracks, repository)
                        },
                        modifier = Modifier.size(34.dp),
                        enabled = index < favoriteTracks.value.size - 1,
                    ) {
                        MoveDownIcon(strings, index, favoriteTracks)
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}
