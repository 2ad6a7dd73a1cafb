/*
 * Supplies lazy-list keys by passing each index and the track at it to key.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

class FavoriteTrackKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
