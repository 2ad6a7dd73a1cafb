/*
 * Stores user settings in a private SharedPreferences file and copies each one into a StateFlow,
 * so observers see changes at once. It also measures disk usage of downloaded music, covers and
 * the cache into a StorageStats snapshot. Setters write the preference with apply() and then
 * update the flow. The cleanup methods run deletion on the IO dispatcher and finish by recomputing
 * stats, so the flow shows the new disk state even after a caught failure. One shared instance is
 * handed out by getInstance.
 */
package com.gallavia.nativeapp.data.settings

import android.content.Context
import android.content.SharedPreferences
import com.gallavia.nativeapp.data.local.PrismDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class SettingsManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("prism_settings", Context.MODE_PRIVATE)

    // Flows for Reactive UI State
    private val _downloadQuality = MutableStateFlow(loadQuality())
    val downloadQuality: StateFlow<AudioQuality> = _downloadQuality.asStateFlow()

    private val _audioNormalization = MutableStateFlow(prefs.getBoolean("audio_normalization", true))
    val audioNormalization: StateFlow<Boolean> = _audioNormalization.asStateFlow()

    private val _storageStats = MutableStateFlow(StorageStats())
    val storageStats: StateFlow<StorageStats> = _storageStats.asStateFlow()

    init {
        // Computes disk usage synchronously on the constructing thread, so the first snapshot is
        // not all zeros.
        refreshStorageStats()
    }

    // --- Download Quality ---

    private fun loadQuality(): AudioQuality {
        val key = prefs.getString("download_quality", AudioQuality.MEDIUM.key)
        // An unknown or stale stored key falls back to MEDIUM instead of failing.
        return AudioQuality.values().find { it.key == key } ?: AudioQuality.MEDIUM
    }

    fun setDownloadQuality(quality: AudioQuality) {
        prefs.edit().putString("download_quality", quality.key).apply()
        _downloadQuality.value = quality
    }

    // --- Audio Normalization ---

    fun setAudioNormalization(enabled: Boolean) {
        prefs.edit().putBoolean("audio_normalization", enabled).apply()
        _audioNormalization.value = enabled
    }

    // --- Storage & Cache Operations ---

    fun refreshStorageStats() {
        val musicDir = File(context.filesDir, "prism_music")
        val coversDir = File(context.filesDir, "prism_covers")
        val cacheDir = context.cacheDir

        val musicSize = calculateDirSize(musicDir)
        val coversSize = calculateDirSize(coversDir)
        val cacheSize = calculateDirSize(cacheDir)

        // Counts only direct entries and skips names ending in ".part" or ".ytdl"; a null listing,
        // as for a missing folder, gives 0.
        val songsCount = musicDir.listFiles { _, name ->
            !name.endsWith(".part") && !name.endsWith(".ytdl")
        }?.size ?: 0

        _storageStats.value = StorageStats(
            musicSizeBytes = musicSize,
            coversSizeBytes = coversSize,
            cacheSizeBytes = cacheSize,
            downloadedSongsCount = songsCount
        )
    }

    /**
     * Adds up file lengths, recursing into subdirectories; a null or missing directory gives 0.
     * For example, 3 KB of files plus a subfolder holding 5 KB returns 8192.
     */
    private fun calculateDirSize(dir: File?): Long {
        var size = 0L
        if (dir != null && dir.exists()) {
            dir.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    size += calculateDirSize(file)
                } else {
                    size += file.length()
                }
            }
        }
        return size
    }

    /**
     * Clears app cache safely.
     */
    suspend fun clearTemporaryCache() {
        withContext(Dispatchers.IO) {
            try {
                val cacheDir = context.cacheDir
                cacheDir.deleteRecursively()
                // Recreates the cache directory after it is removed.
                context.cacheDir.mkdirs()
            } catch (e: Exception) {
                // Ignore cache deletion errors
            }
            // This sits outside the try, so stats are refreshed even when deletion throws.
            refreshStorageStats()
        }
    }

    /**
     * Delete all downloaded tracks, metadata, and offline files.
     */
    suspend fun deleteAllDownloads() {
        withContext(Dispatchers.IO) {
            try {
                val musicDir = File(context.filesDir, "prism_music")
                val coversDir = File(context.filesDir, "prism_covers")

                // Removes the entries directly inside each folder; the folders themselves stay.
                musicDir.listFiles()?.forEach { it.delete() }
                coversDir.listFiles()?.forEach { it.delete() }

                // Also clear the offline status of all tracks in the database
                val db = PrismDatabase.getInstance(context)
                // Clears the offline flags so the database matches the emptied folders.
                db.trackDao().clearAllOfflineStatus()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            refreshStorageStats()
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: SettingsManager? = null

        fun getInstance(context: Context): SettingsManager {
            // The volatile read skips locking once the instance is set, and the second check
            // inside synchronized stops two threads from each creating an instance.
            return INSTANCE ?: synchronized(this) {
                // Keeps the application context rather than the caller's context, such as an
                // Activity.
                INSTANCE ?: SettingsManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
