/*
 * Draws the 20 dp up arrow for a favorite track, labelled with the move-up string for
 * accessibility. Unlike the down arrow it takes only index and no track list, because whether a
 * track can move up never depends on the list length.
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

@Composable
internal fun MoveUpIcon(strings: AppStrings, index: Int) {
    // The tint follows MoveUpAction's guard: index 0 gets BorderSubtle, since an up tap there does
    // nothing.
    Icon(
        imageVector = Icons.Default.ArrowUpward,
        contentDescription = strings.queueMoveUpAction,
        modifier = Modifier.size(20.dp),
        tint = if (index > 0) AccentSpotify else BorderSubtle
    )
}
