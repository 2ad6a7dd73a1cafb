/*
 * Returns null for every artist, putting all items in one shared content type.
 */
package com.gallavia.nativeapp.ui.screens

internal object NullContentType : (ArtistItem) -> Any? {
    override fun invoke(item: ArtistItem): Any? = null
}
