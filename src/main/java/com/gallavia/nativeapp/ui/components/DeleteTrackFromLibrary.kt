/*
 * Deletes a track by id through the repository, then shows a short toast and calls onDismiss.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track

suspend fun deleteTrackFromLibrary(
    repository: PrismRepository,
    track: Track,
    context: Context,
    strings: AppStrings,
    onDismiss: () -> Unit
) {
    // If this call throws, the toast and onDismiss are skipped, so the caller's dialog stays open.
    repository.deleteTrackCompletely(track.id)
    android.widget.Toast.makeText(
        context,
        strings.trackActionRemoveFromLibrary,
        android.widget.Toast.LENGTH_SHORT
    ).show()
    onDismiss()
}
