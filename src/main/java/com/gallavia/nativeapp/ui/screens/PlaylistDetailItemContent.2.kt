package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData

import kotlinx.coroutines.CoroutineScope

/**
 * Row content for one entry of the playlist's indexed track list; shows move up/down
 * buttons while a custom playlist is being reordered and no search is active.
 */
@Composable
internal fun LazyItemScope.PlaylistDetailItemContent(
    index: Int,
    items: List<Track>,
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
    // index must be a valid position in items; nothing here checks it.
    val track = items[index]
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Clicks pass filteredTrackList rather than items, and the playlist id is overridden
            // only for custom playlists.
            com.gallavia.nativeapp.ui.components.TrackRowItem(
                track = track,
                onClick = { onTrackClicked(track, filteredTrackList) },
                overridePlaylistId = if (isCustomPlaylist) data.id else null,
                showDivider = false
            )
        }
        // Move buttons need all three conditions. A non-blank search hides them, because the moves
        // use index against effectiveTrackList.
        if (isReorderingActive.value && isCustomPlaylist && searchQuery.value.isBlank()) {
            Row(
                modifier = Modifier.padding(start = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The first row (index 0) gets a disabled up button.
                val canMoveUp = index > 0
                IconButton(
                    onClick = { onMoveUp(index, effectiveTrackList, scope, repository, data) },
                    modifier = Modifier.size(34.dp),
                    enabled = canMoveUp
                ) {
                    // The label shows a 1-based position, so index 2 reads as "move up 3".
                    Icon(
                        imageVector = Icons.Default.ArrowUpward,
                        contentDescription = "${strings.get("action.move_up")} ${index + 1}",
                        tint = if (canMoveUp) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                        modifier = Modifier.size(18.dp)
                    )
                }
                // The limit comes from effectiveTrackList, not items. With 5 tracks, index 4
                // cannot move down.
                val canMoveDown = index < effectiveTrackList.size - 1
                IconButton(
                    onClick = { onMoveDown(index, effectiveTrackList, scope, repository, data) },
                    modifier = Modifier.size(34.dp),
                    enabled = canMoveDown
                ) {
                    // A disabled button gets a faint onSurface tint at 12% alpha in place of
                    // primary.
                    Icon(
                        imageVector = Icons.Default.ArrowDownward,
                        contentDescription = "${strings.get("action.move_down")} ${index + 1}",
                        tint = if (canMoveDown) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
    // The 8.dp gap follows every row, reordering or not.
    Spacer(modifier = Modifier.height(8.dp))
}
