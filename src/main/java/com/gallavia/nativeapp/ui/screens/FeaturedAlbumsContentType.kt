package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum

// Maps a list index to the content type of the album at that position.
internal fun FeaturedAlbumsContentType(contentType: (FeaturedAlbum) -> Any?, items: List<FeaturedAlbum>): Function1<Int, Any?> = object : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The caller's function decides the type; an index outside items throws here.
        return contentType(items[index])
    }
}
