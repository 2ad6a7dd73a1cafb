/*
 * Carries a see-more list's title, subtitle, kind, and album or playlist items, with lists
 * defaulting to empty.
 */
package com.gallavia.nativeapp.ui.navigation

data class SeeMoreData(
    val title: String,
    val subtitle: String = "",
    val type: SeeMoreType,
    val albums: List<FeaturedAlbum> = emptyList(),
    val playlists: List<CuratedPlaylist> = emptyList()
)
