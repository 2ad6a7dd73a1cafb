package com.gallavia.nativeapp.ui.components

import com.gallavia.nativeapp.model.LyricLine

/**
 * Key provider for lyric items: passes the index and the line at that index
 * to the given key function.
 */
internal class DeezerSyncedLyricKey(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
