package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity

internal class SelectPlaylistForOptionsAction(
    private val playlist: PlaylistEntity,
    private val selectedPlaylistForOptions: MutableState<PlaylistEntity?>
) : () -> Unit {
    override fun invoke() {
        // Composables reading this state recompose with playlist as the selected playlist.
        selectedPlaylistForOptions.value = playlist
    }
}
