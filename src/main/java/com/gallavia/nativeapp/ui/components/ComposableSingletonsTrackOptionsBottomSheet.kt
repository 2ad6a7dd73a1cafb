/*
 * Holds four composable lambdas for an options sheet: two drag handles, a text placeholder and a
 * Row-scoped button label. The two handles draw identical 36 by 4dp white bars at 25% alpha, so a
 * change to one must be copied to the other to keep them alike. The placeholder uses TextDim,
 * while the label uses AccentSpotify in bold.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.TextDim

object `ComposableSingletons$TrackOptionsBottomSheetKt` {
    /**
     * This uses the same modifier chain as the other sheet handles: 10dp of vertical padding
     * outside a clipped, tinted 36 by 4dp box.
     */
    internal val dragHandle: @Composable () -> Unit = {
        Box(
            Modifier
                    .padding(vertical = 10.dp)
                    .width(36.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = 0.25f))
        )
    }

    /**
     * The drawing is the same as dragHandle, but it is a separate value, so each slot can be
     * restyled without affecting the other.
     */
    internal val playlistPickerDragHandle: @Composable () -> Unit = {
        Box(
            Modifier
                    .padding(vertical = 10.dp)
                    .width(36.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = 0.25f))
        )
    }

    /**
     * The placeholder text is fixed Spanish and does not follow AppLocaleManager.isSpanish(), unlike
     * the button label below.
     */
    internal val playlistNamePlaceholder: @Composable () -> Unit = {
        Text(text = "Nombre de la lista...", color = TextDim)
    }

    /**
     * The RowScope receiver limits this to Row-scoped content slots. The label language is chosen
     * from AppLocaleManager.isSpanish() when it composes.
     */
    internal val createAndAddLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = if (AppLocaleManager.isSpanish()) "Crear y Añadir" else "Create & Add",
            color = AccentSpotify,
            fontWeight = FontWeight.Bold
        )
    }
}
