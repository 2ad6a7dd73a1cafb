package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum

// Maps a list index to the key of the album at that position.
internal fun FeaturedAlbumsKey(key: (FeaturedAlbum) -> Any, items: List<FeaturedAlbum>): Function1<Int, Any> = object : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws; key alone decides album identity.
        return key(items[index])
    }
}
