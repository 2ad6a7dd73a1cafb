/*
 * Loads suggestions from the taste engine and falls back to trending hits only when that list is
 * empty.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.network.MusicApiService
import com.gallavia.nativeapp.data.taste.TasteEngine
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSuggestedTracks(suggestedTracks: MutableState<List<Track>>) {
    val tasteFresh = TasteEngine.getDiscoverFreshTracks()
    val tracks = tasteFresh.ifEmpty { MusicApiService.fetchTrendingHits("top") }
    // The state is set on the main dispatcher, whatever dispatcher the loading ran on.
    withContext(Dispatchers.Main) {
        suggestedTracks.value = tracks
    }
}
