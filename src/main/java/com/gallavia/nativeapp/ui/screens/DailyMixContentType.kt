/*
 * Turns a per-track content-type lambda into a lookup by index in items; an index outside items
 * throws.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

private class DailyMixContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
