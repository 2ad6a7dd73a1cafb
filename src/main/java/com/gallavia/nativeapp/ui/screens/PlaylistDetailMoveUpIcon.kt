/*
 * Draws the 20 dp up-arrow icon for a playlist row, tinted by whether the row can still move up.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BorderSubtle

internal class PlaylistDetailMoveUpIcon(
    private val strings: AppStrings,
    private val index: Int,
) {
    @Composable
    operator fun invoke() {
        // Index 0 is the first row, so it gets the subtle border colour; any positive index gets
        // the accent.
        Icon(Icons.Default.ArrowUpward, contentDescription = strings.queueMoveUpAction, modifier = Modifier.size(20.dp), tint = if (index > 0) AccentSpotify else BorderSubtle)
    }
}
