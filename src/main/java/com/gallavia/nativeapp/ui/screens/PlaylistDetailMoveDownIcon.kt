/*
 * Draws the 20 dp down-arrow icon for a playlist row and tints it by whether the row at index can
 * still move down.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BorderSubtle

internal class PlaylistDetailMoveDownIcon(
    private val strings: AppStrings,
    private val index: Int,
    private val effectiveTrackList: List<Track>,
) {
    @Composable
    operator fun invoke() {
        // Only rows before the last get the accent tint: with 5 tracks, index 3 is tinted and
        // index 4 is not; an empty list tints none.
        Icon(Icons.Default.ArrowDownward, contentDescription = strings.queueMoveDownAction, modifier = Modifier.size(20.dp), tint = if (index < effectiveTrackList.size - 1) AccentSpotify else BorderSubtle)
    }
}
