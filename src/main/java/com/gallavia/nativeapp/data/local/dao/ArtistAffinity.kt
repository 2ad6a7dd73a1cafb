package com.gallavia.nativeapp.data.local.dao

/**
 * An artist and its net count of taste actions (an UNLIKE takes one back), as TasteDao.getTopArtists
 * returns it.
 */
data class ArtistAffinity(
    val artist: String,
    val score: Int
)
