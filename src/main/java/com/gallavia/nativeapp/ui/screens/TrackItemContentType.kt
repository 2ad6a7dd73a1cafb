package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

// Maps a list index to the content type of the track at that index.
class TrackItemContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    /**
     * Index must be in range for items; the lookup throws otherwise.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
