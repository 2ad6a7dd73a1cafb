/*
 * Seeks the player to the tapped point: x over width, clamped to 0..1, times duration.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.gallavia.nativeapp.player.PlayerController

internal suspend fun PointerInputScope.seekOnTap(duration: State<Long>) {
    // Tapping at x=300 of width 600 with duration 180000 seeks to 90000.
    detectTapGestures(onTap = { offset ->
        val newPos = (offset.x / size.width).coerceIn(0f, 1f) * duration.value
        PlayerController.seekTo(newPos.toLong())
    })
}
