/*
 * Stores the suggested tracks in Compose state, then marks suggestion loading as finished.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.gallavia.nativeapp.model.Track

/**
 * Expects tracks already filtered and stores them as given.
 */
internal fun setSuggestionsLoaded(
    filtered: List<Track>,
    suggestedTracks: MutableState<List<Track>>,
    isLoadingSuggestions: MutableState<Boolean>
) {
    suggestedTracks.value = filtered
    isLoadingSuggestions.value = false
}
