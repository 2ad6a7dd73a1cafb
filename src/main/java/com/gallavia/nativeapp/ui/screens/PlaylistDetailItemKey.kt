/*
 * Key lambda for a lazy list: it looks up the track at the index and passes both to the supplied
 * key function.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

internal class PlaylistDetailItemKey(private val key: (Int, Track) -> Any, private val items: List<Track>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
