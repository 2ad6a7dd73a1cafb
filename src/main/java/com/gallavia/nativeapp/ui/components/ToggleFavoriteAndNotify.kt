/*
 * Toggles a track's favorite state through the repository, then shows a short toast chosen by the
 * returned flag; one variant uses fixed Spanish text, the other takes its messages from AppStrings
 * and then calls onDismiss.
 */
package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track

internal suspend fun toggleFavoriteAndNotify(
    repository: PrismRepository,
    track: Track,
    context: Context,
) {
    val isFav = repository.toggleFavorite(track)
    Toast.makeText(
        context,
        if (isFav) "¡Guardada en Me Gusta!" else "Eliminada de Me Gusta",
        Toast.LENGTH_SHORT
    ).show()
}

suspend fun toggleFavoriteAndNotify(
    repository: PrismRepository,
    track: Track,
    context: Context,
    strings: AppStrings,
    onDismiss: () -> Unit
) {
    val isFavorite = repository.toggleFavorite(track)
    android.widget.Toast.makeText(
        context,
        if (isFavorite) strings.searchPlaylistsHeading else strings.trackActionFavRemove,
        android.widget.Toast.LENGTH_SHORT
    ).show()
    // Runs after the toast is shown, so the caller's dismissal happens only once the toggle has
    // completed.
    onDismiss()
}
