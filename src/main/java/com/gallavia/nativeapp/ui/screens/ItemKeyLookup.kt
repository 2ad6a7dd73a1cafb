/*
 * Turns a per-artist key function into an index lookup through items[index].
 */
package com.gallavia.nativeapp.ui.screens

internal class ItemKeyLookup(
    private val key: (ArtistItem) -> Any,
    private val items: List<ArtistItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
