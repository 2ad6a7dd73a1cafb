/*
 * Adds a track to the playlist identified by data.id, then removes it from the visible suggestions
 * and confirms with a short toast.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData

internal suspend fun addTrackToPlaylist(
    repository: PrismRepository,
    data: DetailScreenData,
    track: Track,
    context: Context,
    strings: AppStrings,
    suggestedTracks: MutableState<List<Track>>,
) {
    // If this suspend call throws, the lines after it do not run: the suggestion stays and no
    // toast shows.
    repository.addTrackToPlaylist(data.id, track)
    // A new list is assigned, which triggers recomposition; every suggestion sharing the track's
    // id is dropped.
    suggestedTracks.value = suggestedTracks.value.filter { it.id != track.id }
    Toast.makeText(context, strings.songAddedToPlaylist, Toast.LENGTH_SHORT).show()
}
