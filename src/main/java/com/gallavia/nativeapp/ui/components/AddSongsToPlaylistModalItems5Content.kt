/*
 * Draws a filter pill for one list position, labelled with its playlist's uppercased name; it
 * shows as selected when the shared filter index equals that playlist position plus two.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.gallavia.nativeapp.data.local.relation.PlaylistWithTracks

internal class AddSongsToPlaylistModalItems5Content(
    private val items: List<Int>,
    private val otherPlaylists: List<PlaylistWithTracks>,
    private val selectedFilterIndex: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item is a position into otherPlaylists; an out-of-range value throws.
        val filterIndex = items[index]
        val playlist = otherPlaylists[filterIndex]
        val label = playlist.playlist.name.uppercase()
        val isFilterSelected = selectedFilterIndex.value == filterIndex + 2
        // Keyed on filterIndex, so the handler survives recomposition and is rebuilt only when the
        // item points at another playlist.
        val onClick: () -> Unit = remember(filterIndex) {
            SelectFilterAction(filterIndex, selectedFilterIndex)
        }
        FilterPill(label, isFilterSelected, onClick)
    }
}
