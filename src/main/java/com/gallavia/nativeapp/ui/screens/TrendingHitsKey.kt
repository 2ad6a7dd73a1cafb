package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

// Maps a list index to the key of the track at that position.
internal fun TrendingHitsKey(key: (Track) -> Any, items: List<Track>): Function1<Int, Any> = object : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws; key alone decides track identity.
        return key(items[index])
    }
}
