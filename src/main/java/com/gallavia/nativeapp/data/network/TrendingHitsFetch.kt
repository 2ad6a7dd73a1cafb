/*
 * Loads a genre's trending chart as a JSON RSS feed over OkHttp and turns each feed entry into a
 * Track. The genre is lowercased and looked up in genreRssUrls, falling back to the "top" entry.
 * Entries that lack a title or artist are skipped, and artwork, duration and preview link get
 * defaults when absent. An unsuccessful response or a missing feed structure yields an empty list.
 * An exception during parsing is logged, and the tracks already collected are returned.
 */
package com.gallavia.nativeapp.data.network

import android.util.Log
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MusicApiService.fetchTrendingHits(genre: String): List<Track> = withContext(Dispatchers.IO) {
    val g = genre.lowercase()
    val rssUrl = genreRssUrls[g] ?: genreRssUrls["top"]!!
    
    val request = Request.Builder()
        .url(rssUrl)
        .header("User-Agent", "GallaVia/1.0 (Android)")
        .build()
        
    val list = mutableListOf<Track>()
    try {
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext emptyList()
            val body = response.body?.string() ?: return@withContext emptyList()
            val root = JSONObject(body)
            val feed = root.optJSONObject("feed") ?: return@withContext emptyList()
            val entries = feed.optJSONArray("entry") ?: return@withContext emptyList()
            
            for (i in 0 until entries.length()) {
                val item = entries.getJSONObject(i)
                val title = item.optJSONObject("title")?.optString("label") ?: ""
                val artist = item.optJSONObject("im:artist")?.optString("label") ?: ""
                
                // Keep only the part of the title before " - "
                val cleanTitle = if (title.contains(" - ")) title.substringBefore(" - ").trim() else title
                
                // optString returns an empty string when attributes exist without im:id, so the
                // "trend-i" fallback applies only when id or attributes is missing.
                val rssId = item.optJSONObject("id")?.optJSONObject("attributes")?.optString("im:id") ?: "trend-${i}"
                val images = item.optJSONArray("im:image")
                var artwork = ""
                if (images != null && images.length() > 0) {
                    // The last image entry is used, and its 170x170 URL suffix is rewritten to
                    // request the 600x600 JPEG.
                    artwork = images.getJSONObject(images.length() - 1).optString("label")
                    artwork = artwork.replace("170x170bb.png", "600x600bb.jpg")
                        .replace("170x170bb.jpg", "600x600bb.jpg")
                }

                val durationMs = item.optJSONObject("im:duration")?.optLong("label", 0L) ?: 0L

                var previewUrl: String = ""
                val links = item.optJSONArray("link")
                if (links != null) {
                    for (j in 0 until links.length()) {
                        val linkObj = links.optJSONObject(j)
                        val attrs = linkObj?.optJSONObject("attributes")
                        val rel = attrs?.optString("rel")
                        val type = attrs?.optString("type")
                        val href = attrs?.optString("href") ?: ""
                        // The first link that has a non-blank href and is an enclosure, has an
                        // audio type, or sits at index 1 becomes the preview.
                        if (rel == "enclosure" || type?.contains("audio") == true || j == 1) {
                            if (href.isNotBlank()) { previewUrl = href; break }
                        }
                    }
                } else {
                    // When link is not an array, the href of a single link object is used instead.
                    val linkObj = item.optJSONObject("link")
                    if (linkObj != null) {
                        previewUrl = linkObj.optJSONObject("attributes")?.optString("href") ?: ""
                    }
                }

                if (cleanTitle.isNotBlank() && artist.isNotBlank()) {
                    list.add(
                        Track(
                            id = "trend-$rssId",
                            title = cleanTitle,
                            artist = artist,
                            albumName = "Top 100",
                            durationSeconds = if (durationMs > 0) durationMs / 1000 else 30L,
                            artworkUrl = artwork,
                            previewUrl = previewUrl
                        )
                    )
                }
            }
        }
    } catch (e: Exception) {
        Log.e("MusicApiService", "Failed fetching trending hits: ${e.message}", e)
    }
    list
}
