package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

// Default content type of the track list items: none.
object TrackItemNullContentType : (Track) -> Any? {
    /**
     * Returning null for every track gives all rows one shared content type.
     */
    override fun invoke(item: Track): Any? = null
}
