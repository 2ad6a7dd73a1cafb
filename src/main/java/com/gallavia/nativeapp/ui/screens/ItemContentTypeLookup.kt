/*
 * Turns a per-artist content-type function into an index lookup, and an out-of-range index throws.
 */
package com.gallavia.nativeapp.ui.screens

internal class ItemContentTypeLookup(
    private val contentType: (ArtistItem) -> Any?,
    private val items: List<ArtistItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
