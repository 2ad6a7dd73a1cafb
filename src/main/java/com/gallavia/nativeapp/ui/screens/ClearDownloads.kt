/*
 * Deletes files directly under the prism_music folder, asks the repository to remove each listed
 * offline track by id, then refreshes storage and shows a toast on the main thread.
 */
package com.gallavia.nativeapp.ui.screens

import android.content.Context
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.io.File

suspend fun clearDownloads(
    context: Context,
    repository: PrismRepository,
    refreshStorage: () -> Job,
    strings: AppStrings,
) {
    val downloadsDir = File(context.filesDir, "prism_music")
    // listFiles returns null if the folder is absent, and ?. then skips deletion.
    downloadsDir.listFiles()?.forEach { file -> file.delete() }
    repository.getOfflineTracksList().forEach { track -> repository.removeOfflineFile(track.id) }
    refreshStorage()
    withContext(Dispatchers.Main) {
        showDownloadsClearedToast(context, strings)
    }
}
