/*
 * Adds a track to a playlist the user picked, then shows a short toast in Spanish or English and
 * closes the picker and its dialog. The steps run in a fixed order: repository write, toast, hide
 * picker, dismiss. So the UI changes only after the add returns.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.model.Track

internal suspend fun addTrackToPickedPlaylist(
    repository: PrismRepository,
    playlist: PlaylistEntity,
    track: Track,
    context: Context,
    onDismiss: () -> Unit,
    showPlaylistPicker: MutableState<Boolean>,
) {
    // The language is read once, before the write, so the toast text does not depend on timing.
    val isEs = AppLocaleManager.isSpanish()
    repository.addTrackToPlaylist(playlist.id, track)
    val toastMessage = if (isEs) "Añadida a \"${playlist.name}\"" else "Added to \"${playlist.name}\""
    Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
    // The picker is hidden before onDismiss runs, so the caller's dismiss logic already sees it
    // closed.
    showPlaylistPicker.value = false
    onDismiss()
}
