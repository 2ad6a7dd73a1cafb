package com.gallavia.nativeapp.ui.components

import android.content.Context
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track

suspend fun toggleFavoriteAndNotify(
    repository: PrismRepository,
    track: Track,
    context: Context,
    strings: AppStrings,
    onDismiss: () -> Unit
) {
    val isFavorite = repository.toggleFavorite(track)
    // The toast shows the state after toggling: true picks the favorites title, false the removal
    // text.
    android.widget.Toast.makeText(
        context,
        if (isFavorite) strings.favoriteSongsTitle else strings.removeFromFavorites,
        android.widget.Toast.LENGTH_SHORT
    ).show()
    onDismiss()
}
