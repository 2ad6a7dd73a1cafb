/*
 * Shows a track's playlist state as one 22 dp icon. Once added, it is a check in the accent color;
 * otherwise it is a playlist-add icon in the dim text color.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.TextDim

@Composable
internal fun AddedTrackIcon(isAdded: Boolean) {
    // The content description switches with the same flag as the icon and tint.
    Icon(
        if (isAdded) Icons.Default.Check else Icons.AutoMirrored.Filled.PlaylistAdd,
        if (isAdded) "A\u00f1adida" else "A\u00f1adir a playlist",
        Modifier.size(22.dp),
        if (isAdded) AccentSpotify else TextDim
    )
}
