/*
 * Runs the iTunes and Deezer album searches concurrently and merges their results. If a source
 * fails, the failure is logged and that source counts as empty, so the other source's albums still
 * come back. The results alternate one from each source by index. Any album whose normalized title
 * and artist key is empty or already seen is dropped.
 */
package com.gallavia.nativeapp.data.network

import android.util.Log

import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.searchAlbumsAggregate(trimmed: String): List<FeaturedAlbum> {
    val itunesDeferred = async { MusicApiService.fetchItunesAlbums(trimmed) }
    val deezerDeferred = async { MusicApiService.fetchDeezerAlbums(trimmed) }

    val itunes = try { itunesDeferred.await() } catch (e: Exception) {
        Log.w("MusicApiService", "iTunes album search failed: ${e.message}")
        emptyList()
    }
    val deezer = try { deezerDeferred.await() } catch (e: Exception) {
        Log.w("MusicApiService", "Deezer album search failed: ${e.message}")
        emptyList()
    }

    // Interleave and dedupe by normalized title+artist
    val out = mutableListOf<FeaturedAlbum>()
    val seen = mutableSetOf<String>()
    val maxLen = maxOf(itunes.size, deezer.size)
    for (i in 0 until maxLen) {
        if (i < itunes.size) {
            addAlbum(seen, out, itunes[i])
        }
        if (i < deezer.size) {
            addAlbum(seen, out, deezer[i])
        }
    }
    return out
}

private fun addAlbum(
    seen: MutableSet<String>,
    out: MutableList<FeaturedAlbum>,
    album: FeaturedAlbum
) {
    // Lowercases the text, then strips everything except a-z and 0-9. For example, "Abbey Road" by
    // "The Beatles" keys as "abbeyroadthebeatles", while a title and artist made only of non-Latin
    // letters give an empty key.
    val key = "${album.title} ${album.artist}".lowercase()
        .replace(Regex("[^a-z0-9]"), "")
    if (key.isNotEmpty() && seen.add(key)) {
        out.add(album)
    }
}
