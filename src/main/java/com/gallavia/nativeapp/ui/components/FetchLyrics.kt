/*
 * Loads lyrics for a track on the IO dispatcher and reports the outcome through three caller-owned
 * Compose states. A null result counts as an error, as does any Exception, and loading is cleared
 * on both paths.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.runtime.MutableState

import com.gallavia.nativeapp.data.repository.LyricsRepository
import com.gallavia.nativeapp.model.LyricsData
import com.gallavia.nativeapp.model.Track

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchLyrics(
    repository: LyricsRepository,
    track: Track,
    lyricsData: MutableState<LyricsData?>,
    isError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
) {
    try {
        val data = withContext(Dispatchers.IO) {
            repository.getLyrics(
                track.id,
                track.title,
                track.artist,
                track.album,
                track.durationSeconds,
            )
        }
        lyricsData.value = data
        isError.value = data == null
        // isLoading is only ever set to false here, so raising it before the call is left to the
        // caller.
        isLoading.value = false
    } catch (e: Exception) {
        // lyricsData keeps its previous value on failure.
        isError.value = true
        isLoading.value = false
    }
}
