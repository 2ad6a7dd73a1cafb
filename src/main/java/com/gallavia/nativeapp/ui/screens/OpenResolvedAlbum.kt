/*
 * Creates a click callback that opens album detail with a cover supplied by the caller in place of
 * the album's own.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum
import com.gallavia.nativeapp.ui.navigation.NavManager

internal fun openResolvedAlbum(album: FeaturedAlbum, resolvedCover: String) = object : Function0<Unit> {
    override fun invoke() {
        // The id ignores album.id and is built from the title: "Luna" gives "pl-album-Luna".
        NavManager.openDetail(
            DetailScreenData(
                id = "pl-album-${album.title}",
                title = album.title,
                subtitle = "${album.artist} • Álbum",
                coverUrl = resolvedCover,
                isAlbum = true
            )
        )
    }
}
