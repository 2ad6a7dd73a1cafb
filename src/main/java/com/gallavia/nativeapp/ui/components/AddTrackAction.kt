/*
 * Acts as a click handler that adds one track to a playlist. When the track is not yet added, it
 * marks the id in the shared added list and calls the repository in a coroutine on the given
 * scope, then notifies the caller and shows a toast.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddTrackAction(
    val isAdded: Boolean,
    val addedTrackIds: SnapshotStateList<String>,
    val track: Track,
    val scope: CoroutineScope,
    val repository: PrismRepository,
    val playlistId: String,
    val onTrackAdded: (Track) -> Unit,
    val context: Context,
    val strings: AppStrings
) : () -> Unit {
    override fun invoke() {
        // isAdded is fixed when the action is built, and when it is true, invoking does nothing.
        if (!isAdded) {
            // The id is marked before the request so the icon switches at once, and it is
            // removed again if the request throws.
            addedTrackIds.add(track.id)
            scope.launch {
                try {
                    repository.addTrackToPlaylist(playlistId, track)
                    // The callback and toast run only after the repository call returns without
                    // throwing.
                    onTrackAdded.invoke(track)
                    Toast.makeText(context, strings.songAddedToPlaylist, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // Any exception undoes the mark, so the track shows as not added again.
                    addedTrackIds.remove(track.id)
                    e.printStackTrace()
                }
            }
        }
    }
}
