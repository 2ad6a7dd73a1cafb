/*
 * Holds a curated playlist's display fields; searchQuery defaults to the title.
 */
package com.gallavia.nativeapp.ui.navigation

data class CuratedPlaylist(
    val title: String,
    val subtitle: String = "",
    val coverUrl: String,
    val searchQuery: String = title
)
