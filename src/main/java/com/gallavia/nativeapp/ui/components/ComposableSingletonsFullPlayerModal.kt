/*
 * Holds eight icon lambdas for a full player layout. Each draws a Material icon at a fixed size
 * with a fixed Spanish content description. Sizes are ranked by role: 36dp for skip previous and
 * next, 32dp for the close arrow, and 24dp for share, options and queue. Each lambda is a val, so
 * every call site that passes it shares one instance.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain

/**
 * Arguments are positional in the order imageVector, contentDescription, modifier, tint, so
 * reordering them changes their meaning. Primary controls use TextMain and secondary ones use
 * TextDim.
 */
object `ComposableSingletons$FullPlayerModalKt` {
    /**
     * A downward arrow serves as the close control here. At 32dp it sits between the 24dp top-bar
     * icons and the 36dp skip icons.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowDown, "Cerrar", Modifier.size(32.dp), TextMain)
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, "Compartir", Modifier.size(24.dp), TextMain)
    }

    internal val optionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "Opciones", Modifier.size(24.dp), TextMain)
    }

    /**
     * The skip icons are the largest here at 36dp. The mini player bar's nextIcon draws the same
     * icon with the same description at 26dp, as a separate value.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SkipPrevious, "Anterior", Modifier.size(36.dp), TextMain)
    }

    internal val nextIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SkipNext, "Siguiente", Modifier.size(36.dp), TextMain)
    }

    /**
     * The device and timer icons use 22dp with TextDim, which sets them apart from the 24dp
     * top-bar icons.
     */
    internal val deviceIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Speaker, "Dispositivo", Modifier.size(22.dp), TextDim)
    }

    internal val sleepTimerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AccessTime, "Temporizador", Modifier.size(22.dp), TextDim)
    }

    /**
     * The queue icon matches the 24dp top-bar size but takes the secondary TextDim tint, so it
     * reads as less prominent than share and options.
     */
    internal val queueIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QueueMusic, "Cola", Modifier.size(24.dp), TextDim)
    }
}
