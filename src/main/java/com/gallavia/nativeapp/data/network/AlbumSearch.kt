/*
 * Returns album matches for a trimmed query by running a single Deezer album fetch on the IO
 * dispatcher and awaiting its result.
 */
package com.gallavia.nativeapp.data.network

import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Album search backed by Deezer. */
suspend fun MusicApiService.searchAlbums(query: String): List<FeaturedAlbum> = withContext(Dispatchers.IO) {
    val trimmed = query.trim()
    // A blank or whitespace-only query returns early without any network call.
    if (trimmed.isEmpty()) return@withContext emptyList()
    coroutineScope {
        val deezerDeferred = async { fetchDeezerAlbums(trimmed) }
        deezerDeferred.await()
    }
}
