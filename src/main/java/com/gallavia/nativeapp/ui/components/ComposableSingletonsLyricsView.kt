/*
 * Keeps one composable lambda that draws a 30dp Close icon tinted Color.White, a fixed color
 * rather than a theme value, so it does not follow TextMain or TextDim.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object `ComposableSingletons$LyricsViewKt` {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cerrar letras",
            tint = Color.White,
            modifier = Modifier.size(30.dp)
        )
    }
}
