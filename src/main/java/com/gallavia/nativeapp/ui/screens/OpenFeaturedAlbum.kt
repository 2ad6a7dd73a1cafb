/*
 * Creates a click callback that opens the album detail screen with the album's title, artist
 * subtitle and cover.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum
import com.gallavia.nativeapp.ui.navigation.NavManager

internal fun openFeaturedAlbum(album: FeaturedAlbum) = object : Function0<Unit> {
    override fun invoke() {
        // A null id falls back to a title-based one: title "Luna" gives "album-Luna".
        val albumId = album.id ?: "album-${album.title}"
        NavManager.openDetail(
            DetailScreenData(
                id = albumId,
                title = album.title,
                subtitle = "${album.artist} • Álbum",
                coverUrl = album.coverUrl,
                isAlbum = true
            )
        )
    }
}
