/*
 * Maps a horizontal drag to a seek: dragging writes the pointer's 0..1 fraction of the width to
 * seekPosition, and the player is seeked to that fraction of duration only when the drag ends.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.gallavia.nativeapp.player.PlayerController

internal suspend fun PointerInputScope.seekOnDrag(
    isSeeking: MutableState<Boolean>,
    seekPosition: MutableState<Float>,
    duration: State<Long>,
) {
    // A cancelled drag clears isSeeking without seeking; ending at fraction 0.25 with duration
    // 200000 seeks to 50000.
    detectDragGestures(
        onDragStart = { offset ->
            isSeeking.value = true
            seekPosition.value = (offset.x / size.width).coerceIn(0f, 1f)
        },
        onDragEnd = {
            val newPos = seekPosition.value * duration.value
            PlayerController.seekTo(newPos.toLong())
            isSeeking.value = false
        },
        onDragCancel = {
            isSeeking.value = false
        },
        onDrag = { change, _ ->
            change.consume()
            seekPosition.value = (change.position.x / size.width).coerceIn(0f, 1f)
        }
    )
}
