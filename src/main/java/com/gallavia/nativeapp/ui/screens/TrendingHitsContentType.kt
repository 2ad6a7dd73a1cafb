package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

// Maps a list index to the content type of the track at that position.
internal fun TrendingHitsContentType(contentType: (Track) -> Any?, items: List<Track>): Function1<Int, Any?> = object : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The caller's function decides the type; an out-of-range index throws.
        return contentType(items[index])
    }
}
