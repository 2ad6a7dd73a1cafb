package com.gallavia.nativeapp.data.network

import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum

import kotlinx.coroutines.coroutineScope

internal suspend fun searchAlbums(query: String): List<FeaturedAlbum> {
    val trimmed = query.trim()
    // Blank or whitespace-only queries return an empty list without starting either search.
    if (trimmed.isEmpty()) return emptyList()
    return coroutineScope {
        searchAlbumsAggregate(trimmed)
    }
}
