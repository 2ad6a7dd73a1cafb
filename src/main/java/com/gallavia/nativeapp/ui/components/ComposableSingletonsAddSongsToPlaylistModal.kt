/*
 * Keeps one composable lambda that draws an 18dp Close icon tinted TextDim, passing named
 * arguments so their order can change without changing their meaning.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallavia.nativeapp.ui.theme.TextDim

object `ComposableSingletons$AddSongsToPlaylistModalKt` {
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Limpiar",
            modifier = Modifier.size(18.dp),
            tint = TextDim
        )
    }
}
