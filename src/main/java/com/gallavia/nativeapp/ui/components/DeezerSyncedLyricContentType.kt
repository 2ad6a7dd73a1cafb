package com.gallavia.nativeapp.ui.components

import com.gallavia.nativeapp.model.LyricLine

/**
 * Content-type provider for lyric items.
 *
 * All lyric items share the same content type, so this always returns `null`.
 */
internal class DeezerSyncedLyricContentType(
    private val items: List<LyricLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the line is unused.
        items[index]
        return null
    }
}
