/*
 * Carries what a detail screen shows: an id, a title, an optional cover, a track list, and flags
 * marking the kind of source.
 */
package com.gallavia.nativeapp.ui.navigation

import com.gallavia.nativeapp.model.Track

data class DetailScreenData(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val coverUrl: String? = null,
    val tracks: List<Track> = emptyList(),
    val isAlbum: Boolean = false,
    val isArtist: Boolean = false,
    val isCustomPlaylist: Boolean = false,
    val isFavorites: Boolean = false
)
