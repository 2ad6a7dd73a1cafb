/*
 * Renames a playlist by id and copies the new name into the caller's currentName state, so the
 * screen shows it without rereading the playlist, then toasts, clears isRenaming and calls
 * onDismiss.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings

/** Renomeia + atualiza nome atual + toast + fecha dialog + dispara onDismiss. */
internal suspend fun renamePlaylistAndDismiss(
    repository: PrismRepository,
    playlist: PlaylistEntity,
    newName: String,
    context: Context,
    strings: AppStrings,
    onDismiss: () -> Unit,
    currentName: MutableState<String>,
    isRenaming: MutableState<Boolean>,
) {
    repository.renamePlaylist(playlist.id, newName)
    currentName.value = newName
    // Toast.makeText needs a thread with a Looper, so this function should run in a main-thread
    // coroutine scope.
    Toast.makeText(context, strings.playlistRenamed, Toast.LENGTH_SHORT).show()
    isRenaming.value = false
    onDismiss()
}
