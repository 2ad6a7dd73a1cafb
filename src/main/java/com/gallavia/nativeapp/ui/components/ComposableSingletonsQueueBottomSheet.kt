/*
 * Keeps one composable lambda that draws a 36 by 4dp drag handle in white at 25% alpha, with 10dp
 * of padding above and below.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object `ComposableSingletons$QueueBottomSheetKt` {
    /**
     * Clip is applied before background, so the fill is drawn inside the 2dp rounded shape.
     * Padding, applied first, stays outside both.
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
}
