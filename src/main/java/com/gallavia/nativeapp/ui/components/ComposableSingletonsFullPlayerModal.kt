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
     * At 32dp this is the largest top-bar icon, above the 24dp share and options icons.
     */
    internal val `lambda$-756400088`: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowDown, "Cerrar", Modifier.Companion.size(32.dp), TextMain)
    }

    internal val `lambda$-918276079`: @Composable () -> Unit = {
        Icon(Icons.Default.Share, "Compartir", Modifier.Companion.size(24.dp), TextMain)
    }

    internal val `lambda$934813946`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "Opciones", Modifier.Companion.size(24.dp), TextMain)
    }

    /**
     * The skip controls are 36dp, the largest icons in this object. The descriptions are fixed
     * Spanish strings regardless of locale.
     */
    internal val `lambda$693116633`: @Composable () -> Unit = {
        Icon(Icons.Default.SkipPrevious, "Anterior", Modifier.Companion.size(36.dp), TextMain)
    }

    internal val `lambda$-2030615880`: @Composable () -> Unit = {
        Icon(Icons.Default.SkipNext, "Siguiente", Modifier.Companion.size(36.dp), TextMain)
    }

    /**
     * The device and timer icons use 22dp with TextDim, which sets them apart from the 24dp
     * top-bar icons.
     */
    internal val `lambda$-1401670705`: @Composable () -> Unit = {
        Icon(Icons.Default.Speaker, "Dispositivo", Modifier.Companion.size(22.dp), TextDim)
    }

    internal val `lambda$2022654103`: @Composable () -> Unit = {
        Icon(Icons.Default.AccessTime, "Temporizador", Modifier.Companion.size(22.dp), TextDim)
    }

    internal val `lambda$-701078410`: @Composable () -> Unit = {
        Icon(Icons.Default.QueueMusic, "Cola", Modifier.Companion.size(24.dp), TextDim)
    }
}
