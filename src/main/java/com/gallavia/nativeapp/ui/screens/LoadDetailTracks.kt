/*
 * Loads a detail screen's tracks and header cover into state holders the caller supplies. Albums
 * get tracks and cover from one call, while other items run a title search with no cover. All
 * state writes run on the Main dispatcher, and the loading flag is cleared whether the fetch
 * succeeds or throws.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.catalog.CoverMemoryCache
import com.gallavia.nativeapp.data.network.MusicApiService
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDetailTracks(
    data: DetailScreenData,
    headerCoverUrl: MutableState<String?>,
    trackList: MutableState<List<Track>>,
    isLoadingTracks: MutableState<Boolean>
) {
    try {
        // Takes the artist as the text before the first "•", so "Artist • 2020" gives "Artist",
        // and a subtitle without "•" is used whole.
        val artistFromSubtitle = data.subtitle.split("•").firstOrNull()?.trim().orEmpty()
        val (coverUrl, tracks) = if (data.isAlbum) {
            MusicApiService.fetchAlbumTracks(data.title, artistFromSubtitle, data.id)
        } else {
            Pair(null, MusicApiService.search(data.title))
        }
        withContext(Dispatchers.Main) {
            if (data.isAlbum && !coverUrl.isNullOrBlank()) {
                headerCoverUrl.value = coverUrl
                CoverMemoryCache.put(data.title, coverUrl)
            } else if (headerCoverUrl.value.isNullOrBlank() && tracks.isNotEmpty()) {
                val fallback = tracks.firstOrNull()?.artworkUrl
                if (!fallback.isNullOrBlank()) {
                    headerCoverUrl.value = fallback
                    CoverMemoryCache.put(data.title, fallback)
                }
            }
            trackList.value = tracks
            isLoadingTracks.value = false
        }
    } catch (e: Exception) {
        // On failure the track list and cover keep their previous values.
        withContext(Dispatchers.Main) { isLoadingTracks.value = false }
    }
}
