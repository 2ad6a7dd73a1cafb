package com.gallavia.nativeapp.data.network

import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum

import kotlinx.coroutines.supervisorScope

internal suspend fun searchAlbums(query: String): List<FeaturedAlbum> {
    val trimmed = query.trim()
    // Blank or whitespace-only queries return an empty list without starting either search.
    if (trimmed.isEmpty()) return emptyList()
    // Under a supervisor, one album source failing leaves the other's albums.
    return supervisorScope {
        searchAlbumsAggregate(trimmed)
    }
}
