/*
 * Click handler that opens the detail screen for one artist. It uses the artist's name as the
 * title, the avatar as the cover and a shared favourites description as the subtitle.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import com.gallavia.nativeapp.ui.navigation.NavManager

internal class ArtistOpenDetail(
    private val artist: ArtistItem,
    private val strings: AppStrings,
) : () -> Unit {
    override fun invoke() {
        // The id is "artist-" plus the name, so two artists with the same name get the same detail
        // id.
        NavManager.openDetail(DetailScreenData(
            id = "artist-${artist.name}",
            title = artist.name,
            subtitle = strings.libraryShareFavDesc,
            coverUrl = artist.avatarUrl,
            isArtist = true,
        ))
    }
}
