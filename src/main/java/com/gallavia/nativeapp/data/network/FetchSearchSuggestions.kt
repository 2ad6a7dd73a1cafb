/*
 * Fetches up to six completions for a search query from Google's suggestion endpoint. Any failure
 * yields an empty or partial list instead of an error.
 */
package com.gallavia.nativeapp.data.network

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONArray

suspend fun fetchSearchSuggestions(query: String): List<String> {
    val trimmed = query.trim()
    // The length check alone also rejects empty input. Queries shorter than two characters make no
    // request.
    if (trimmed.isEmpty() || trimmed.length < 2) return emptyList()
    val suggestions = mutableListOf<String>()
    val url = "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=${URLEncoder.encode(trimmed, "UTF-8")}"
    val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").build()
    try {
        MusicApiService.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body?.string() ?: return emptyList()
            val arr = JSONArray(body)
            // The response is a JSON array whose second element holds the suggestion strings.
            if (arr.length() > 1) {
                val items = arr.getJSONArray(1)
                for (i in 0 until minOf(items.length(), 6)) {
                    suggestions.add(items.getString(i))
                }
            }
        }
    } catch (e: Exception) { /* ignore */ }
    // If parsing throws partway, the suggestions already added are still returned.
    return suggestions
}
