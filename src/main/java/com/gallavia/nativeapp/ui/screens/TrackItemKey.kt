package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

// Maps a list index to the key of the track at that index.
class TrackItemKey(
    private val key: (Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, and index must be in range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
