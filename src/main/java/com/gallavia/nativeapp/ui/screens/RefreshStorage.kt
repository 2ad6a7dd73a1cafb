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
    val mFolder = File(context.filesDir, "prism_music")
    val cFolder = context.cacheDir
    
    val mBytes = getFolderSize(mFolder)
    val cBytes = getFolderSize(cFolder)
    
    // Both sizes are measured before switching, so only the state writes run on the main thread
    // and the size lookups stay on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        musicStorageBytes.value = mBytes
        cacheStorageBytes.value = cBytes
    }
}
