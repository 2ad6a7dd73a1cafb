/*
 * Searches tracks by querying iTunes and Deezer concurrently on the IO dispatcher and merging both
 * lists into one. A failure in either source is caught and logged, so that source contributes an
 * empty list instead of failing the search. The merge alternates between sources by position and
 * keeps only the first track seen for each normalized title-and-artist key.
 */
package com.gallavia.nativeapp.data.network

import android.util.Log
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlin.math.max

suspend fun MusicApiService.search(query: String): List<Track> = withContext(Dispatchers.IO) {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return@withContext emptyList()

    // Both sources are requested before either is awaited, so the two run concurrently. Under a
    // supervisor, one source failing leaves the other's results.
    supervisorScope {
        val itunesJob = async { fetchItunesSearch(trimmed) }
        val deezerJob = async { fetchDeezerSearch(trimmed) }

        val itunesResults = try {
            itunesJob.await()
        } catch (e: Exception) {
            Log.w("MusicApiService", "iTunes search failed: ${e.message}")
            emptyList()
        }

        val deezerResults = try {
            deezerJob.await()
        } catch (e: Exception) {
            Log.w("MusicApiService", "Deezer search failed: ${e.message}")
            emptyList()
        }

        val merged = mutableListOf<Track>()
        val used = linkedSetOf<String>()

        fun addTrack(track: Track) {
            // Lowercasing and then stripping everything except a-z and 0-9 maps "Don't Stop" by
            // "Queen" and "dont stop" by "QUEEN" to the same key, "dontstopqueen".
            val key = "${track.title} ${track.artist}".lowercase().replace(Regex("[^a-z0-9]"), "")
            // A key that ends up empty, such as one built from a title and artist with no ASCII
            // letters or digits, drops the track.
            if (key.isNotEmpty() && !used.contains(key)) {
                used.add(key)
                merged.add(track)
            }
        }

        // Interleave both sources, skipping duplicates by normalized title and artist
        val maxSize = max(itunesResults.size, deezerResults.size)
        // With three iTunes results and one Deezer result, the merged order is iTunes 0, Deezer 0,
        // iTunes 1, iTunes 2.
        for (index in 0 until maxSize) {
            if (index < itunesResults.size) {
                addTrack(itunesResults[index])
            }
            if (index < deezerResults.size) {
                addTrack(deezerResults[index])
            }
        }

        merged
    }
}
