/*
 * Content-type lambda for a lazy list: it indexes items, which throws when out of range, and
 * returns null for every row.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

internal class PlaylistDetailItemContentType(private val items: List<Track>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
