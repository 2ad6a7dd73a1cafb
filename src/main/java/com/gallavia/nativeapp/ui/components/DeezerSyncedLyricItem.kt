/*
 * Builds one lyric row per index by reading the shared activeIndex state during composition, so a
 * change of active line recomposes the rows that read it. Colour and scale ease to their new
 * targets through springs, while font size, weight and line height switch at once. The tap handler
 * captures the line's own timeMs, so a tap seeks to that line's start.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gallavia.nativeapp.model.LyricLine

/**
 * Renders a single synced lyrics line inside a lazy list.
 * The active line is larger, extra bold, scaled up and pure white; inactive lines are dimmed.
 * Tapping a line seeks to its timestamp.
 */
internal class DeezerSyncedLyricItem(
    private val items: List<LyricLine>,
    private val onSeekTo: (Long) -> Unit,
    private val activeIndex: State<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Reading activeIndex.value here subscribes this item to the state, so the highlight
        // follows playback without the list rebuilding its items.
        val isActive = index == activeIndex.value

        val activeColor = Color.White
        // Inactive lines keep the white hue at 42% opacity.
        val inactiveColor = Color.White.copy(alpha = 0.42f)

        // Colour and scale share a spring stiffness of 200, so the fade and the growth progress
        // together.
        val textColor by animateColorAsState(
            targetValue = if (isActive) activeColor else inactiveColor,
            animationSpec = spring(stiffness = 200f),
            label = "deezer_lyric_color",
        )

        val textScale by animateFloatAsState(
            targetValue = if (isActive) 1.05f else 1f,
            animationSpec = spring(stiffness = 200f),
            label = "deezer_lyric_scale",
        )

        // A blank line is shown as a note symbol so it still has a visible, tappable row; padding
        // sits after clickable, so the padded area is inside the rounded tap region.
        Text(
            text = line.text.ifBlank { "♪" },
            modifier = Modifier
                .fillMaxWidth()
                .scale(textScale)
                .clip(RoundedCornerShape(12.dp))
                .clickable { onSeekTo(line.timeMs) }
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = textColor,
            fontSize = if (isActive) 26.sp else 20.sp,
            fontWeight = if (isActive) FontWeight.ExtraBold else FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = if (isActive) 34.sp else 28.sp,
        )
    }
}
