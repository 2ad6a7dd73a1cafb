/*
 * Creates a playlist named from the trimmed text field, adds the track to it, then shows a toast
 * in Spanish or English and closes the picker and dialog. The add must follow the create because
 * it uses the id that the repository returned for the new playlist.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.model.Track

internal suspend fun createPlaylistAndAddTrack(
    repository: PrismRepository,
    track: Track,
    context: Context,
    onDismiss: () -> Unit,
    newPlaylistName: MutableState<String>,
    showPlaylistPicker: MutableState<Boolean>,
) {
    val isEs = AppLocaleManager.isSpanish()
    // Surrounding spaces are dropped, so "  Road Trip " is stored as "Road Trip". A field of only
    // spaces reaches createPlaylist as an empty string.
    val playlist = repository.createPlaylist(newPlaylistName.value.trim())
    repository.addTrackToPlaylist(playlist.id, track)
    // The toast trims the field's current value again rather than reusing the stored name.
    Toast.makeText(
        context,
        if (isEs) "Playlist \"${newPlaylistName.value.trim()}\" creada y añadida canción"
        else "Playlist \"${newPlaylistName.value.trim()}\" created and song added",
        Toast.LENGTH_SHORT,
    ).show()
    showPlaylistPicker.value = false
    onDismiss()
}
