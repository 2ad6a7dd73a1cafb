/*
 * Gathers up to eight suggested tracks for a detail screen by pooling title-search results,
 * offline tracks and a fixed "Hits" search, then drops tracks already listed and publishes the
 * result on the main thread.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSuggestions(
    data: DetailScreenData,
    repository: com.gallavia.nativeapp.data.repository.PrismRepository,
    trackList: androidx.compose.runtime.MutableState<List<Track>>,
    suggestedTracks: androidx.compose.runtime.MutableState<List<Track>>,
    isLoadingSuggestions: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val candidates = mutableListOf<Track>()
        
        // 1. Search by the playlist title
        val queryTerm = data.title.trim()
        if (queryTerm.isNotBlank()) {
            val searchByTitle = com.gallavia.nativeapp.data.network.MusicApiService.search(queryTerm)
            candidates.addAll(searchByTitle)
        }
        
        // 2. Get downloaded tracks from repository
        val downloadedTracks = repository.getOfflineTracksList()
        candidates.addAll(downloadedTracks)
        
        // 3. Add general popular tracks
        val fallback = com.gallavia.nativeapp.data.network.MusicApiService.search("Hits")
        candidates.addAll(fallback)
        
        // Filter out tracks that are already in trackList
        val currentIds = trackList.value.map { it.id }.toSet()
        // distinctBy keeps the first track for each id, so title hits win over duplicates; ids
        // [a,b,a,c] with current {b} give [a,c].
        val filtered = candidates.filter { it.id !in currentIds }.distinctBy { it.id }
        // Shuffling before take(8) varies the picked subset; fewer than eight candidates returns
        // them all.
        val finalSuggestions = filtered.shuffled().take(8)
        
        // Only the state writes switch to Main, so the fetches stay on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            setSuggestionsLoaded(finalSuggestions, suggestedTracks, isLoadingSuggestions)
        }
    } catch (e: Exception) {
        // On failure suggestedTracks keeps its old value and only the loading flag is cleared.
        withContext(Dispatchers.Main) {
            isLoadingSuggestions.value = false
        }
    }
}
