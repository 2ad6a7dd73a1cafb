/*
 * Click handler that opens the detail screen for one curated playlist, with the shared
 * recommended-playlists label as the subtitle.
 */
package com.gallavia.nativeapp.ui.screens

import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.ui.navigation.CuratedPlaylist
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import com.gallavia.nativeapp.ui.navigation.NavManager

internal class CuratedPlaylistOpenDetail(
    private val playlist: CuratedPlaylist,
    private val strings: AppStrings,
    private val resolvedCover: String,
) : () -> Unit {
    override fun invoke() {
        // The id is "pl-curated-" plus the title, so playlists sharing a title share an id; the
        // cover comes in already resolved rather than being read from the playlist.
        NavManager.openDetail(DetailScreenData(
            id = "pl-curated-${playlist.title}",
            title = playlist.title,
            subtitle = strings.recommendedPlaylists,
            coverUrl = resolvedCover,
        ))
    }
}
