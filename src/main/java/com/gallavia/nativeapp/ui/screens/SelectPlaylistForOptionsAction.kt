package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity

internal class SelectPlaylistForOptionsAction(
    private val pl: PlaylistEntity,
    private val selectedPlaylistForOptions: MutableState<PlaylistEntity?>
) : () -> Unit {
    override fun invoke() {
        // Composables reading this state recompose with pl as the selected playlist.
        selectedPlaylistForOptions.value = pl
    }
}
