/*
 * Looks up song lyrics over HTTP and turns the JSON replies into LyricsData. fetchLyrics cleans
 * the title, artist and album, then tries up to three lookups in order and stops at the first
 * non-null result: an exact-match request with the first artist, the same request with the whole
 * artist string, and a free-text search. Both request helpers use the shared client and pass the
 * reply to parseLyricsJson; the search path goes through parseSearchArray, which ranks candidates
 * by duration. Network and parse failures come back as null, not as exceptions.
 */
package com.gallavia.nativeapp.data.network

import android.util.Log
import com.gallavia.nativeapp.model.LrcParser
import com.gallavia.nativeapp.model.LyricsData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object LyricsApiService {

    private const val TAG = "LyricsApiService"
    private const val BASE_URL = "https://lrclib.net/api"

    /**
     * One client serves every call, and its short timeouts cap each of the up to three sequential
     * requests in a single lookup.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .addInterceptor(OutsideHosts.interceptor)
        .build()

    /**
     * Nettoie les titres/artistes des "features", des crochets et des indicateurs parasites
     * pour maximiser les résultats sur lrclib.net
     */
    fun clean(text: String): String {
        val regex = Regex("\\((feat|with|ft)\\.?.*?\\)|\\[.*?\\]|\\(Official.*?\\)|- Single|- EP|\\(Deluxe.*?\\)|- Remaster.*?$", RegexOption.IGNORE_CASE)
        // Collapsing runs of whitespace and trimming cleans up the spaces left behind where tags
        // were cut from the middle or the end.
        return text.replace(regex, "").replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Cherche les paroles avec plusieurs nettoyages profonds et séparations d'artistes
     */
    suspend fun fetchLyrics(
        trackName: String,
        artistName: String,
        albumName: String = "",
        durationSeconds: Long = 0
    ): LyricsData? = withContext(Dispatchers.IO) {
        // 1. Préparer les versions nettoyées du titre et de l'album
        val cleanTitle = clean(trackName)
        
        // On prend le premier artiste sans les features si ce n'est pas fait
        val cleanArtist = artistName.split(Regex("[,&•/]")).firstOrNull()?.trim() ?: artistName
        // Only the text before the first comma, ampersand, bullet or slash is kept, so "A & B"
        // becomes "A" before it is cleaned.
        val finalArtist = clean(cleanArtist)
        
        val cleanAlbum = clean(albumName)

        // A blank title stops the lookup before any request is made, while a blank artist does
        // not.
        if (cleanTitle.isBlank()) return@withContext null

        // TENTATIVE 1 : Recherche directe avec les données nettoyées
        var lyrics = fetchDirect(cleanTitle, finalArtist, cleanAlbum, durationSeconds)
        if (lyrics != null) return@withContext lyrics

        // TENTATIVE 2 : Si l'artiste contient des virgules ou des "&", on essaie avec l'artiste complet nettoyé
        if (artistName.contains(",") || artistName.contains("&")) {
            // This retry runs only for commas or ampersands; bullet or slash separators never get
            // a full-artist attempt.
            lyrics = fetchDirect(cleanTitle, clean(artistName), cleanAlbum, durationSeconds)
            if (lyrics != null) return@withContext lyrics
        }

        // TENTATIVE 3 : Recherche textuelle de secours (Search API)
        lyrics = fetchGeneralSearch("$cleanTitle $finalArtist", durationSeconds)
        // The search query combines the title and the first artist and leaves out the album;
        // duration is used only to rank the results.
        return@withContext lyrics
    }

    /**
     * The album and duration parameters are added only when they are non-blank or positive, so a
     * duration of 0 means no duration filter.
     */
    private fun fetchDirect(title: String, artist: String, album: String = "", durationSec: Long = 0): LyricsData? {
        return try {
            val encodedTitle = URLEncoder.encode(title, "UTF-8")
            val encodedArtist = URLEncoder.encode(artist, "UTF-8")
            var url = "$BASE_URL/get?track_name=$encodedTitle&artist_name=$encodedArtist"
            
            if (album.isNotBlank()) {
                url += "&album_name=${URLEncoder.encode(album, "UTF-8")}"
            }
            if (durationSec > 0) {
                url += "&duration=$durationSec"
            }

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "GallaVia/1.0 (Android; https://code.example/prism-media)")
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bodyStr = response.body?.string() ?: return null
                parseLyricsJson(JSONObject(bodyStr))
            }
        } catch (e: Exception) {
            // Timeouts, bad JSON and encoding errors all end here and are logged at debug level.
            Log.d(TAG, "fetchDirect failed for $title - $artist: ${e.message}")
            null
        }
    }

    private fun fetchGeneralSearch(query: String, durationSec: Long = 0): LyricsData? {
        return try {
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val url = "$BASE_URL/search?q=$encodedQuery"

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "GallaVia/1.0 (Android; https://code.example/prism-media)")
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bodyStr = response.body?.string() ?: return null
                val jsonArray = JSONArray(bodyStr)
                parseSearchArray(jsonArray, durationSec)
            }
        } catch (e: Exception) {
            Log.d(TAG, "fetchGeneralSearch failed for $query: ${e.message}")
            null
        }
    }

    /**
     * Itère sur les résultats de recherche pour trouver les paroles synchronisées
     * en vérifiant prioritairement la proximité de durée.
     */
    private fun parseSearchArray(array: JSONArray, expectedDurationSec: Long = 0): LyricsData? {
        if (array.length() == 0) return null
        var bestSynced: LyricsData? = null
        var bestSyncedDiff = Long.MAX_VALUE
        
        // Only the first eight results are checked.
        for (i in 0 until minOf(array.length(), 8)) {
            val item = array.getJSONObject(i)
            val data = parseLyricsJson(item)
            if (data != null) {
                val duration = item.optLong("duration", 0)
                if (data.isSynced) {
                    // If either duration is unknown, the first synced candidate is accepted
                    // straight away.
                    if (expectedDurationSec <= 0 || duration <= 0) {
                        return data
                    }
                    val diff = abs(duration - expectedDurationSec)
                    // Example: with an expected duration of 200, a synced result at 205 is kept
                    // with diff 5, then one at 199 has diff 1 and is returned.
                    if (diff <= 2L) {
                        return data
                    }
                    if (diff < bestSyncedDiff) {
                        bestSyncedDiff = diff
                        bestSynced = data
                    }
                } else {
                    // A plain result is kept only as a placeholder; any later synced candidate
                    // replaces it, because bestSyncedDiff is still Long.MAX_VALUE.
                    if (bestSynced == null) {
                        bestSynced = data
                    }
                }
            }
        }
        // This can be a plain or instrumental result, or the synced result closest in duration but
        // more than 2 seconds off.
        return bestSynced
    }

    private fun parseLyricsJson(json: JSONObject): LyricsData? {
        val isInstrumental = json.optBoolean("instrumental", false)
        val syncedRaw = json.optString("syncedLyrics", "").trim()
        val plainRaw = json.optString("plainLyrics", "").trim()

        // The instrumental flag takes priority over any lyric text in the same record.
        if (isInstrumental) {
            return LyricsData(isSynced = false, isInstrumental = true)
        }

        // 1. Tenter de parser les paroles synchronisées
        if (syncedRaw.isNotBlank()) {
            val lines = LrcParser.parse(syncedRaw)
            // If LrcParser yields no lines, the code falls back to the plain text instead of
            // returning empty synced data.
            if (lines.isNotEmpty()) {
                return LyricsData(
                    isSynced = true,
                    lines = lines,
                    plainLyrics = plainRaw,
                    rawLrc = syncedRaw,
                    isInstrumental = false
                )
            }
        }

        // 2. Fallback sur les paroles textuelles classiques
        if (plainRaw.isNotBlank()) {
            return LyricsData(
                isSynced = false,
                lines = emptyList(),
                plainLyrics = plainRaw,
                rawLrc = "",
                isInstrumental = false
            )
        }

        // Returning null here lets fetchLyrics move on to its next attempt.
        return null
    }
}
