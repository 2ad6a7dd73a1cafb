/*
 * Keeps two composable icon lambdas: an 18dp Close icon with a literal color and a 20dp MoreVert
 * icon tinted TextDim, both with fixed Spanish descriptions.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.gallavia.nativeapp.ui.theme.TextDim

object `ComposableSingletons$TrackRowItemKt` {
    /**
     * The tint is a literal Color value rather than a theme constant, so it stays the same when
     * theme colors are changed.
     */
    internal val cancelDownloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cancelar descarga",
            tint = Color(0xFFFF3B30),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val optionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Opciones",
            tint = TextDim,
            modifier = Modifier.size(20.dp)
        )
    }
}
