/*
 * Creates a click callback that plays a track along with the search results, read from the State
 * at click time.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.runtime.State
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController

internal fun playSearchResultTrack(track: Track, searchResults: State<List<Track>>) = object : Function0<Unit> {
    override fun invoke() {
        PlayerController.playTrack(track, searchResults.value)
    }
}
