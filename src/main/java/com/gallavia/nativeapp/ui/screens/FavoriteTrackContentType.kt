/*
 * Reports no content type for any favorite row, though the lookup still throws for an index
 * outside items.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

class FavoriteTrackContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
