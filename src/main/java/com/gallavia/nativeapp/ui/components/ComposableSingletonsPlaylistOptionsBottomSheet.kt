/*
 * Keeps one composable lambda that draws a drag handle bar: a 38 by 4dp box with 2dp rounded
 * corners, filled with the theme's BorderSubtle color.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.gallavia.nativeapp.ui.theme.BorderSubtle

object `ComposableSingletons$PlaylistOptionsBottomSheetKt` {
    /**
     * Modifier order matters here. Padding comes first, so the 10dp top and 14dp bottom space lies
     * outside the clip and background and stays transparent.
     */
    internal val dragHandle: @Composable () -> Unit = {
        Box(
            Modifier
                    .padding(top = 10.dp, bottom = 14.dp)
                    .size(38.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(BorderSubtle)
        )
    }
}
