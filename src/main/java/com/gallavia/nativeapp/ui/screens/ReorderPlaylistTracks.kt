/*
 * Saves a new track order for playlist data.id by sending the tracks' ids in list order to the
 * repository.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData

internal suspend fun reorderPlaylistTracks(
    repository: PrismRepository,
    data: DetailScreenData,
    tracks: List<Track>,
) {
    repository.reorderPlaylistTracks(data.id, tracks.map { it.id })
}
