/*
 * Finds an album's cover URL and track list by trying sources in turn: an id in `albumId` with a
 * Deezer or iTunes prefix, then an iTunes album search, then a Deezer album search, and last a
 * general song search filtered by album title. Each step returns as soon as it yields a non-empty
 * track list, and any step that fails or finds nothing falls through to the next. The first
 * element of the result is a cover URL, and the second is the tracks.
 */
package com.gallavia.nativeapp.data.network

import android.util.Log
import com.gallavia.nativeapp.model.Track
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

suspend fun fetchAlbumTracks(
    albumTitle: String,
    artistName: String,
    albumId: String?
): Pair<String?, List<Track>> {
    // Only the text before the first "•" is kept, so "Blue • 2019" becomes "Blue".
    val cleanAlbumTitle = albumTitle.split("•").firstOrNull()?.trim() ?: albumTitle
    // The artist name is cut the same way, so "Ana • Single" becomes "Ana".
    val cleanArtistName = artistName.split("•").firstOrNull()?.trim() ?: ""

    // 检查是否是 Deezer 格式的专辑 ID (deezer-album-...)
    if (albumId?.startsWith("deezer-album-") == true) {
        // What follows the prefix is passed on as the provider's own album id.
        val deezerId = albumId.removePrefix("deezer-album-")
        val pair = MusicApiService.fetchDeezerAlbumTracksById(deezerId, cleanAlbumTitle, cleanArtistName)
        // An empty list does not end the lookup, so an id that yields no tracks still falls
        // through to the searches below.
        if (pair.second.isNotEmpty()) {
            return pair
        }
    }

    // 检查是否是 iTunes 格式的专辑 ID (itunes-album-...)
    if (albumId?.startsWith("itunes-album-") == true) {
        val itunesId = albumId.removePrefix("itunes-album-")
        val pair = MusicApiService.fetchItunesAlbumTracksById(itunesId, cleanAlbumTitle, cleanArtistName)
        if (pair.second.isNotEmpty()) {
            return pair
        }
    }

    // 使用 iTunes Search API 搜索专辑 ID
    val query = "$cleanAlbumTitle $cleanArtistName".trim()
    // The encoded query is built once and reused in the Deezer search URL below.
    val encodedQuery = URLEncoder.encode(query, "UTF-8")
    val searchAlbumUrl = "https://itunes.apple.com/search?term=$encodedQuery&entity=album&limit=3"

    val searchReq = Request.Builder().url(searchAlbumUrl)
        .header("User-Agent", "MusicPlayerApp/1.0 (Android)").build()

    // Both values stay null if the iTunes search fails. The cover is also what the final
    // song-search fallback returns.
    var itunesAlbumId: Long? = null
    var itunesCoverUrl: String? = null
    
    try {
        MusicApiService.httpClient.newCall(searchReq).execute().use { resp ->
            if (resp.isSuccessful) {
                val text = resp.body?.string().orEmpty()
                val results = JSONObject(text).optJSONArray("results")
                if (results != null && results.length() > 0) {
                    val firstAlbum = results.getJSONObject(0)
                    // `optLong` gives 0 when `collectionId` is absent, which the check below
                    // treats as no match.
                    itunesAlbumId = firstAlbum.optLong("collectionId")
                    val artwork = firstAlbum.optString("artworkUrl100")
                    if (artwork.isNotBlank()) {
                        // Asks for the larger artwork by renaming the size segment, so
                        // ".../100x100bb.png" becomes ".../600x600bb.jpg".
                        itunesCoverUrl = artwork.replace("100x100bb.jpg", "600x600bb.jpg")
                            .replace("100x100bb.png", "600x600bb.jpg")
                    }
                }
            }
        }
    } catch (e: Exception) {
        // The failure is only logged, and the Deezer search runs next.
        Log.w("MusicApiService", "Search album failed: ${e.message}")
    }

    if (itunesAlbumId != null && itunesAlbumId != 0L) {
        val pair = MusicApiService.fetchItunesAlbumTracksById(itunesAlbumId.toString(), cleanAlbumTitle, cleanArtistName, coverHint = itunesCoverUrl)
        if (pair.second.isNotEmpty()) {
            return pair
        }
    }

    // ==========================================
    // 通过 Deezer 专辑搜索 API 获取曲目
    // ==========================================
    val deezerSearchAlbumUrl = "https://api.deezer.com/search/album?q=$encodedQuery&limit=3"
    val deezerSearchAlbumReq = Request.Builder().url(deezerSearchAlbumUrl)
        .header("User-Agent", "MusicPlayerApp/1.0 (Android)").build()
    try {
        MusicApiService.httpClient.newCall(deezerSearchAlbumReq).execute().use { resp ->
            if (resp.isSuccessful) {
                val text = resp.body?.string().orEmpty()
                val data = JSONObject(text).optJSONArray("data")
                if (data != null && data.length() > 0) {
                    val firstAlbum = data.getJSONObject(0)
                    // A missing id becomes "0", which is still requested.
                    val dId = firstAlbum.optLong("id").toString()
                    // Uses `cover_xl` when it is non-blank, and otherwise `cover_big`.
                    val dCover = firstAlbum.optString("cover_xl").takeIf { it.isNotBlank() } ?: firstAlbum.optString("cover_big")
                    
                    val pair = MusicApiService.fetchDeezerAlbumTracksById(dId, cleanAlbumTitle, cleanArtistName, coverHint = dCover)
                    if (pair.second.isNotEmpty()) {
                        // Returning from inside `use` still closes the response before the
                        // function exits.
                        return pair
                    }
                }
            }
        }
    } catch (e: Exception) {
        // 失败时继续使用歌曲搜索
    }

    // 兜底方案：通过歌曲搜索过滤该专辑的歌曲
    val songsInAlbum = MusicApiService.search(query)
    // A track matches when either album title contains the other, ignoring case. A blank title
    // is contained in any text, so it matches nothing.
    val filteredTracks = songsInAlbum.filter { track ->
        cleanAlbumTitle.isNotBlank() && track.album.isNotBlank() &&
                (track.album.contains(cleanAlbumTitle, ignoreCase = true) ||
                cleanAlbumTitle.contains(track.album, ignoreCase = true))
    }

    // The list may be empty. The cover is the iTunes artwork found above, or null.
    return Pair(itunesCoverUrl, filteredTracks)
}
