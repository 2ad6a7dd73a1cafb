/*
 * Keeps one composable lambda that draws a SkipNext icon tinted TextMain at 26dp. That is smaller
 * than the 36dp skip icon of the full player, which shares its Spanish description.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallavia.nativeapp.ui.theme.TextMain

object `ComposableSingletons$MiniPlayerBarKt` {
    internal val nextIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SkipNext, "Siguiente", Modifier.size(26.dp), TextMain)
    }
}
