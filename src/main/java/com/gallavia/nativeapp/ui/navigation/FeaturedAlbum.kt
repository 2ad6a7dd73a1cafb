/*
 * Holds a featured album's display fields; isExplicit defaults to true and id may be null.
 */
package com.gallavia.nativeapp.ui.navigation

data class FeaturedAlbum(
    val title: String,
    val artist: String,
    val coverUrl: String,
    val isExplicit: Boolean = true,
    val id: String? = null
)
