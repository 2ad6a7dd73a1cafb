/*
 * Deletes a playlist by its id through the repository, then shows a short localized toast, hides
 * the confirmation dialog and calls onDismiss, in that order.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings

/** Deleta + toast + fecha dialog + dispara onDismiss. */
internal suspend fun deletePlaylistAndDismiss(
    repository: PrismRepository,
    playlist: PlaylistEntity,
    context: Context,
    strings: AppStrings,
    onDismiss: () -> Unit,
    showDeleteConfirmDialog: MutableState<Boolean>,
) {
    repository.deletePlaylist(playlist.id)
    Toast.makeText(context, strings.playlistDeleted, Toast.LENGTH_SHORT).show()
    // Reached only if deletePlaylist returns normally; an exception leaves the dialog open and
    // skips onDismiss.
    showDeleteConfirmDialog.value = false
    onDismiss()
}
