/*
 * Creates a playlist from the trimmed name and description state, then clears both fields, hides
 * the create dialog and shows a short toast.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings

internal suspend fun submitNewPlaylist(
    repository: PrismRepository,
    context: Context,
    strings: AppStrings,
    newPlaylistName: MutableState<String>,
    newPlaylistDesc: MutableState<String>,
    showCreatePlaylistDialog: MutableState<Boolean>
) {
    val name = newPlaylistName.value.trim()
    val desc = newPlaylistDesc.value.trim()
    // The fields are reset only after createPlaylist returns; if it throws, the dialog stays open
    // and the typed values are kept.
    repository.createPlaylist(name, desc)
    newPlaylistName.value = ""
    newPlaylistDesc.value = ""
    showCreatePlaylistDialog.value = false
    Toast.makeText(context, strings.createPlaylistHeadline, Toast.LENGTH_SHORT).show()
}
