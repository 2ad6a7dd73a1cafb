/*
 * Finds lyrics for a track by trying an in-memory map, then an .lrc file named by track id in the
 * app's files directory, then LyricsApiService. Hits from disk or network are kept in the map
 * under a normalized key, and non-instrumental network results are also written to disk. All
 * lookups run on the IO dispatcher, and errors are logged and fall through to the next source.
 */
package com.gallavia.nativeapp.data.repository

import android.content.Context
import android.util.Log

import com.gallavia.nativeapp.data.network.LyricsApiService
import com.gallavia.nativeapp.model.LrcParser
import com.gallavia.nativeapp.model.LyricsData

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LyricsRepository(private val context: Context) {
    private val lyricsDir: File = File(context.filesDir, "prism_lyrics").also { it.mkdirs() }
    private val memoryCache = ConcurrentHashMap<String, LyricsData>()

    /**
     * Uses the lowercased, trimmed track id when one is given, so "ABC " and "abc" share an entry.
     * With a blank id, title "Song" and artist "Band" give "song|band".
     */
    private fun normalizeKey(trackId: String, title: String, artist: String): String {
        return if (trackId.isNotBlank()) {
            trackId.lowercase().trim()
        } else {
            "${title.lowercase().trim()}|${artist.lowercase().trim()}"
        }
    }

    suspend fun getLyrics(trackId: String, title: String, artist: String, album: String = "", durationSeconds: Long = 0L): LyricsData? = withContext(Dispatchers.IO) {
        val key = normalizeKey(trackId, title, artist)
        
        // 1. Memory Cache
        memoryCache[key]?.let { return@withContext it }

        // 2. Local Disk Cache (Look for .lrc file matching trackId)
        val localFile = File(lyricsDir, "$trackId.lrc")
        // An empty file is skipped so the network is tried instead.
        if (localFile.exists() && localFile.length() > 0) {
            try {
                val rawContent = localFile.readText()
                val synced = LrcParser.parse(rawContent)
                // Content that parses into timed lines is kept as synced along with its raw LRC,
                // and anything else becomes plain lyrics.
                val data = if (synced.isNotEmpty()) {
                    LyricsData(isSynced = true, lines = synced, rawLrc = rawContent)
                } else {
                    LyricsData(isSynced = false, plainLyrics = rawContent)
                }
                memoryCache[key] = data
                return@withContext data
            } catch (e: Exception) {
                Log.w(TAG, "Error reading local LRC for $trackId: ${e.message}")
            }
        }

        // 3. Network (LrcLib API)
        try {
            val external = LyricsApiService.fetchLyrics(
                trackName = title,
                artistName = artist,
                albumName = album,
                durationSeconds = durationSeconds
            )
            if (external != null) {
                memoryCache[key] = external
                // Save to disk for future use
                if (!external.isInstrumental) {
                    // Prefers the raw LRC so the disk copy parses back as synced on the next read,
                    // and falls back to plain text only when no LRC came back.
                    val contentToSave = if (external.rawLrc.isNotBlank()) external.rawLrc else external.plainLyrics
                    if (contentToSave.isNotBlank()) {
                        saveLyricsToFile(trackId, contentToSave)
                    }
                }
                return@withContext external
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed fetching lyrics from LRCLIB: ${e.message}", e)
        }

        // Reached when the fetch returns null or throws; nothing is cached, so the next call tries
        // the network again.
        null
    }

    /**
     * Overwrites any existing file, ignores a blank id or blank content, and only logs write
     * errors.
     */
    fun saveLyricsToFile(trackId: String, content: String) {
        if (trackId.isBlank() || content.isBlank()) return
        try {
            val file = File(lyricsDir, "$trackId.lrc")
            file.writeText(content)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save lyrics file for $trackId: ${e.message}")
        }
    }

    fun getLocalLyricsFile(trackId: String): File? {
        val file = File(lyricsDir, "$trackId.lrc")
        return if (file.exists() && file.length() > 0L) file else null
    }

    companion object {
        private const val TAG = "LyricsRepository"
    }
}
