/*
 * Packages the pick-and-add step as a plain no-argument function value, so a click handler can
 * take an object that starts the suspend work on its own. Each invoke launches a new coroutine in
 * the given scope. That coroutine runs addTrackToPickedPlaylist with the arguments captured at
 * construction.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets instances be passed anywhere a callback lambda is expected.
 */
internal class AddTrackToPickedPlaylistAction(
    private val scope: CoroutineScope,
    private val repository: PrismRepository,
    private val playlist: PlaylistEntity,
    private val track: Track,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val showPlaylistPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This returns at once without waiting. Repeated invokes launch separate coroutines, and
        // in a cancelled scope the add and its toast do not run.
        scope.launch {
            addTrackToPickedPlaylist(
                repository = repository,
                playlist = playlist,
                track = track,
                context = context,
                onDismiss = onDismiss,
                showPlaylistPicker = showPlaylistPicker,
            )
        }
    }
}
