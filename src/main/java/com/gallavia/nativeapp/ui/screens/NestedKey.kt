/*
 * Turns a per-track key lambda into a lookup by index in items, for a lazy list.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.model.Track

private class NestedKey(
    private val key: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items.get(index))
}
