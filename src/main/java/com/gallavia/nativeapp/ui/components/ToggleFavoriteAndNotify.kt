package com.gallavia.nativeapp.ui.components

import android.content.Context
import android.widget.Toast
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track

internal suspend fun toggleFavoriteAndNotify(
    repository: PrismRepository,
    track: Track,
    context: Context,
) {
    // The toast reports the state returned by toggleFavorite, so it reflects the state after the
    // toggle.
    val isFav = repository.toggleFavorite(track)
    Toast.makeText(
        context,
        if (isFav) "¡Guardada en Me Gusta!" else "Eliminada de Me Gusta",
        Toast.LENGTH_SHORT
    ).show()
}
