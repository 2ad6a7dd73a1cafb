/*
 * Renders the rows of the playlist detail lazy list: suggestion rows, and track rows with optional
 * move buttons. PlaylistDetailSuggestionItem holds its dependencies and is called once per index.
 * It builds remembered PlayTrackAction and AddTrackAction callbacks around the shared
 * suggestedTracks state. PlaylistDetailItemContent reads a track from filteredTrackList and builds
 * its play callback from that list. Its move buttons pass the same index and effectiveTrackList to
 * MoveTrackAction, and they show only while isReorderingActive is true, the playlist is custom and
 * searchQuery is blank.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import kotlinx.coroutines.CoroutineScope

/**
 * Built once with its dependencies, then invoked by the lazy list with an item index.
 */
internal class PlaylistDetailSuggestionItem(
    private val items: List<Track>,
    private val suggestedTracks: MutableState<List<Track>>,
    private val scope: CoroutineScope,
    private val repository: PrismRepository,
    private val data: DetailScreenData,
    private val context: Context,
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException before anything is emitted.
        val track = items[index]
        // Keyed on track and suggestedTracks, so the same callback instance survives recomposition
        // until a different track lands at this index.
        val onClick = remember(track, suggestedTracks) {
            PlayTrackAction(track, suggestedTracks)
        }
        // The callback is rebuilt only when one of these keys changes.
        val onAction = remember(scope, repository, data, track, suggestedTracks, context, strings) {
            AddTrackAction(scope, repository, data, track, context, strings, suggestedTracks)
        }
        // The 16dp horizontal padding matches the track rows, and the 8dp spacer below separates
        // consecutive suggestions.
        SuggestedTrackRowItem(track, onClick, onAction, Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Row content for one entry of the playlist's indexed track list; shows move up/down
 * buttons while a custom playlist is being reordered and no search is active.
 */
@Composable
internal fun LazyItemScope.PlaylistDetailItemContent(
    index: Int,
    isCustomPlaylist: Boolean,
    data: DetailScreenData,
    filteredTrackList: List<Track>,
    isReorderingActive: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    effectiveTrackList: List<Track>,
    scope: CoroutineScope,
    repository: PrismRepository,
    strings: AppStrings,
) {
    // index must be a valid position in filteredTrackList; nothing here checks it.
    val track = filteredTrackList[index]
    // The track fills the row and the move buttons, when present, sit at its end.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the track row all the width left after the buttons.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The playlist id is overridden only for custom playlists.
            com.gallavia.nativeapp.ui.components.TrackRowItem(
                track = track,
                onClick = PlayTrackAction(track, filteredTrackList),
                source = if (isCustomPlaylist) data.id else null
            )
        }
        // All three must hold; for example, a query of "a" hides the buttons even while reordering
        // is on, and a query of only spaces does not.
        if (isReorderingActive.value && isCustomPlaylist && searchQuery.value.isBlank()) {
            Row(
                modifier = Modifier.padding(start = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The first row (index 0) has its up button disabled.
                val canMoveUp = index > 0
                // Unlike the suggestion callbacks, this action is not remembered and is rebuilt on
                // every recomposition.
                IconButton(
                    onClick = MoveTrackAction(index, effectiveTrackList, scope, repository, data),
                    modifier = Modifier.size(34.dp),
                    enabled = canMoveUp
                ) {
                    // The icon helper is constructed and then called with () to emit the icon.
                    PlaylistDetailMoveUpIcon(strings, index)()
                }
                // The limit comes from effectiveTrackList, not filteredTrackList. With 5 tracks,
                // index 4 cannot move down.
                val canMoveDown = index < effectiveTrackList.size - 1
                // Same arguments as the up button, except down = true.
                IconButton(
                    onClick = MoveTrackAction(index, effectiveTrackList, scope, repository, data, down = true),
                    modifier = Modifier.size(34.dp),
                    enabled = canMoveDown
                ) {
                    PlaylistDetailMoveDownIcon(strings, index, effectiveTrackList)()
                }
            }
        }
    }
    // This spacer sits outside the Row and adds an 8dp gap after every track.
    Spacer(modifier = Modifier.height(8.dp))
}
