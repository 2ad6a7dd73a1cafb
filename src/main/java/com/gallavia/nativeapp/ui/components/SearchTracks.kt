/*
 * Runs one search for the current query after a 350 ms pause, stores the results and clears the
 * searching flag.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.runtime.MutableState
import com.gallavia.nativeapp.data.network.MusicApiService
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.delay

suspend fun searchTracks(
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<Track>>,
    isSearching: MutableState<Boolean>
) {
    // Debounce typing before querying
    delay(350)
    // The query is read after the delay, so it includes edits made during the pause.
    val results = MusicApiService.search(searchQuery.value)
    searchResults.value = results
    isSearching.value = false
}
