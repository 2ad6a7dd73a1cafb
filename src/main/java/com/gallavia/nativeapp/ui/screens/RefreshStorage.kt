/*
 * Measures the music folder and cache directory, then publishes both byte totals into Compose
 * state.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshStorage(
    context: Context,
    musicStorageBytes: MutableState<Long>,
    cacheStorageBytes: MutableState<Long>
) {
    val musicFolder = File(context.filesDir, "prism_music")
    val cacheFolder = context.cacheDir
    
    val musicBytes = getFolderSize(musicFolder)
    val cacheBytes = getFolderSize(cacheFolder)
    
    // Sizing runs on the caller's dispatcher; only the two state writes hop to Main, where they
    // land together.
    withContext(Dispatchers.Main) {
        musicStorageBytes.value = musicBytes
        cacheStorageBytes.value = cacheBytes
    }
}
