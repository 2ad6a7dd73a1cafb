/*
 * Draws the 20 dp down arrow shown beside a favorite track, labelled with the move-down string for
 * accessibility. The tint shows whether a move is possible: the accent colour when a track sits
 * below index, BorderSubtle otherwise. Reading favoriteTracks.value during composition lets the
 * tint follow changes to that state.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BorderSubtle

@Composable
internal fun MoveDownIcon(strings: AppStrings, index: Int, favoriteTracks: State<List<Track>>) {
    // Same bound as MoveDownAction. With 5 tracks, index 4 gets BorderSubtle and its down tap does
    // nothing.
    Icon(
        imageVector = Icons.Default.ArrowDownward,
        contentDescription = strings.queueMoveDownAction,
        modifier = Modifier.size(20.dp),
        tint = if (index < favoriteTracks.value.size - 1) AccentSpotify else BorderSubtle
    )
}
