/*
 * Fetches songs, albums, chart entries and search suggestions from the iTunes Search API, Deezer's
 * public API and iTunes RSS chart feeds, and maps the JSON into Track and FeaturedAlbum values.
 * The public suspend entry points run the blocking OkHttp calls on Dispatchers.IO. search and
 * searchAlbums start one iTunes fetch and one Deezer fetch at the same time, then merge the
 * results with iTunes first and drop duplicates by a lowercase title-artist key. fetchAlbumTracks
 * either sends a provider-prefixed album id straight to that provider's lookup, or searches both
 * providers by title and artist and then loads each match's track list. The album track loaders
 * write the chosen cover URL into CoverMemoryCache, and every request goes through the one shared
 * httpClient.
 */
package com.gallavia.nativeapp.data.network

import android.util.Log
import com.gallavia.nativeapp.data.catalog.CoverMemoryCache
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Holds no mutable state of its own. Every method builds its lists locally, so concurrent calls
 * share only httpClient and the read-only genre map.
 */
object MusicApiService {

    private const val TAG = "MusicApiService"
    /**
     * One client serves every request here, with a 10-second connect timeout and a 15-second read
     * timeout. OutsideHosts.interceptor sits in its chain, so each call made through this client
     * passes through that interceptor, including calls from other code that reads this internal
     * field.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(OutsideHosts.interceptor)
        .build()

    /**
     * Maps each genre key to a chart feed that asks for up to 100 songs. fetchTrendingHits looks
     * keys up exactly as given, so "Pop" with a capital letter falls back to the "top" feed.
     */
    internal val genreRssUrls = mapOf(
        "top" to "https://itunes.apple.com/us/rss/topsongs/limit=100/json",
        "pop" to "https://itunes.apple.com/us/rss/topsongs/limit=100/genre=14/json",
        "latin" to "https://itunes.apple.com/us/rss/topsongs/limit=100/genre=1119/json",
        "rock" to "https://itunes.apple.com/us/rss/topsongs/limit=100/genre=21/json",
        "electronic" to "https://itunes.apple.com/us/rss/topsongs/limit=100/genre=7/json",
    )

    /**
     * Returns the merged song results of both providers for one query. Neither provider call
     * catches its own network or JSON errors, so a failure surfaces from await and becomes an
     * empty list here.
     */
    suspend fun search(query: String): List<Track> = supervisorScope {
        // We will query iTunes Search API and Deezer Search API concurrently; under a supervisor,
        // one provider failing leaves the other's results.
        val itunesDeferred = async(Dispatchers.IO) { fetchItunesSearch(query) }
        val deezerDeferred = async(Dispatchers.IO) { fetchDeezerSearch(query) }

        val itunesList = try { itunesDeferred.await() } catch (e: Exception) { emptyList() }
        val deezerList = try { deezerDeferred.await() } catch (e: Exception) { emptyList() }

        // Deduplicate results and drop tracks without audio previews
        val seenNames = HashSet<String>()
        val combined = mutableListOf<Track>()

        // iTunes entries come first in this loop, so when both providers return the same song, the
        // iTunes copy is the one kept.
        for (t in itunesList + deezerList) {
            // Example: title " Hello" and artist "ADELE" give the key "hello-adele". Case and
            // outer spaces therefore do not stop the same song from collapsing into one entry.
            val nameKey = "${t.title.lowercase().trim()}-${t.artist.lowercase().trim()}"
            // A track with a blank streamUrl is skipped without claiming its key. A later copy of
            // the same song that has a preview can still be added.
            if (!seenNames.contains(nameKey) && t.streamUrl.isNotBlank()) {
                seenNames.add(nameKey)
                combined.add(t)
            }
        }
        combined
    }

    /**
     * A blocking call that asks for at most 30 songs. A non-success status or a missing results
     * array gives an empty list. A network failure or malformed JSON throws instead, and search
     * handles it.
     */
    internal fun fetchItunesSearch(query: String): List<Track> {
        // Encoding keeps spaces and symbols in the query from breaking the URL. For example,
        // URLEncoder turns "a b" into "a+b".
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = "https://itunes.apple.com/search?term=$encodedQuery&entity=song&limit=30"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "GallaVia/1.0 (Android)")
            .build()

        // use closes the response on every path, including the early returns below.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body?.string() ?: return emptyList()
            val json = JSONObject(body)
            val resultsArr = json.optJSONArray("results") ?: return emptyList()

            val tracks = mutableListOf<Track>()
            for (i in 0 until resultsArr.length()) {
                val item = resultsArr.getJSONObject(i)
                // optLong gives 0 when trackId is absent, so such an entry gets the id "itunes-0".
                val trackId = item.optLong("trackId").toString()
                val trackName = item.optString("trackName")
                val artistName = item.optString("artistName")
                val collectionName = item.optString("collectionName")
                val durationMs = item.optLong("trackTimeMillis", 0L)
                val previewUrl = item.optString("previewUrl")
                // Rewrites the artwork URL from the 100-pixel variant to the 600-pixel one by
                // swapping the size suffix. A URL without that exact suffix passes through
                // unchanged, and a missing field stays an empty string.
                val artworkUrl = item.optString("artworkUrl100").replace("100x100bb.jpg", "600x600bb.jpg").replace("100x100bb.png", "600x600bb.png")

                // Only entries with both a track name and an artist name are kept, and a blank
                // previewUrl is not checked here. A blank collection name becomes "Sencillo".
                // Integer division truncates the duration, so 215999 ms becomes 215 seconds.
                if (trackName.isNotBlank() && artistName.isNotBlank()) {
                    tracks.add(
                        Track(
                            id = "itunes-$trackId",
                            name = trackName,
                            artist = artistName,
                            album = collectionName.ifBlank { "Sencillo" },
                            durationSeconds = durationMs / 1000,
                            coverUrl = artworkUrl,
                            audioUrl = previewUrl,
                        )
                    )
                }
            }
            return tracks
        }
    }

    /**
     * The Deezer counterpart of fetchItunesSearch. It uses the same 30-result limit and the same
     * rules: it blocks, network and JSON errors propagate to the caller, and a non-success status
     * or a missing data array gives an empty list.
     */
    internal fun fetchDeezerSearch(query: String): List<Track> {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = "https://api.deezer.com/search?q=$encodedQuery&limit=30"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "GallaVia/1.0 (Android)")
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body?.string() ?: return emptyList()
            val json = JSONObject(body)
            val dataArr = json.optJSONArray("data") ?: return emptyList()

            val tracks = mutableListOf<Track>()
            for (i in 0 until dataArr.length()) {
                val item = dataArr.getJSONObject(i)
                val trackId = item.optLong("id").toString()
                val title = item.optString("title")
                // Deezer already reports duration in seconds, so no division is needed here,
                // unlike on the iTunes side.
                val durationSec = item.optLong("duration", 0L)
                val previewUrl = item.optString("preview")
                
                // A missing artist object yields an empty name, which drops the entry at the
                // title-and-artist check below.
                val artist = item.optJSONObject("artist")?.optString("name") ?: ""
                val album = item.optJSONObject("album")
                // optString returns an empty string, not null, when the album object exists but
                // has no title. "Sencillo" is therefore used only when the album object itself is
                // absent.
                val albumTitle = album?.optString("title") ?: "Sencillo"
                // The cover falls back from cover_xl to cover_big to cover_medium, and takeIf
                // turns a blank value into null so the chain moves on. The last step has no
                // takeIf, so the final "" is reached only when the album object is missing.
                val coverUrl = album?.optString("cover_xl")?.takeIf { it.isNotBlank() }
                    ?: album?.optString("cover_big")?.takeIf { it.isNotBlank() }
                    ?: album?.optString("cover_medium")
                    ?: ""

                if (title.isNotBlank() && artist.isNotBlank()) {
                    tracks.add(
                        Track(
                            id = "deezer-$trackId",
                            name = title,
                            artist = artist,
                            album = albumTitle,
                            durationSeconds = durationSec,
                            coverUrl = coverUrl,
                            audioUrl = previewUrl,
                        )
                    )
                }
            }
            return tracks
        }
    }

    /**
     * Reads one iTunes RSS chart feed and returns its entries as tracks. Exceptions raised while
     * fetching or parsing are logged instead of thrown, and the tracks parsed before the error are
     * returned, so the list may be partial or empty.
     */
    suspend fun fetchTrendingHits(genre: String = "top"): List<Track> = withContext(Dispatchers.IO) {
        // An unknown genre key falls back to the "top" feed, while the album label below still
        // shows the requested key. For example, genre "jazz" gives the top chart labelled "Top
        // Charts · jazz". The !! relies on "top" staying in genreRssUrls.
        val url = genreRssUrls[genre] ?: genreRssUrls["top"]!!
        val request = Request.Builder().url(url).build()
        val tracks = mutableListOf<Track>()

        try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use
                val body = response.body?.string() ?: return@use
                val json = JSONObject(body)
                val feed = json.optJSONObject("feed") ?: return@use
                val entry = feed.optJSONArray("entry") ?: return@use

                for (i in 0 until entry.length()) {
                    val item = entry.getJSONObject(i)
                    
                    // optJSONObject gives null when "im:name" is missing, which falls back to the
                    // "title" label. If both objects are absent, the entry is skipped. An object
                    // that is present but has no label yields an empty string rather than null, so
                    // that entry is kept with a blank name.
                    val title = item.optJSONObject("im:name")?.optString("label")
                        ?: item.optJSONObject("title")?.optString("label")
                        ?: continue
                    
                    // An entry without an "im:artist" object is skipped with continue and is not
                    // added.
                    val artist = item.optJSONObject("im:artist")?.optString("label") ?: continue

                    val images = item.optJSONArray("im:image")
                    // The last element of "im:image" is used as the cover. On an empty array the
                    // index is -1, and optJSONObject returns null for an out-of-range index, which
                    // gives an empty cover.
                    val coverUrl = images?.optJSONObject(images.length() - 1)?.optString("label") ?: ""

                    val idAttr = item.optJSONObject("id")?.optJSONObject("attributes")
                    // The id comes from id.attributes["im:id"]. The position index is used only
                    // when the id or attributes object is missing, so for example the fifth entry
                    // becomes "hit-4".
                    val linkHref = idAttr?.optString("im:id") ?: i.toString()

                    // No audioUrl is set here, and the duration is fixed at 0, because only the
                    // name, artist, artwork and id are read from the feed.
                    tracks.add(
                        Track(
                            id = "hit-$linkHref",
                            name = title,
                            artist = artist,
                            album = "Top Charts · $genre",
                            durationSeconds = 0,
                            coverUrl = coverUrl,
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching trending hits: ${e.message}")
        }
        tracks
    }

    /**
     * Returns up to five strings shaped like "Song (Band)" from an iTunes song search. An entry
     * missing either name is left out, and any error is logged, leaving an empty or partial list.
     */
    suspend fun fetchSearchSuggestions(query: String): List<String> = withContext(Dispatchers.IO) {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = "https://itunes.apple.com/search?term=$encodedQuery&entity=song&limit=5"
        val request = Request.Builder().url(url).build()
        val suggestions = mutableListOf<String>()
        try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use
                // If the body is null, return@use exits before JSON parsing and the suggestion
                // list stays empty.
                val json = JSONObject(response.body?.string() ?: return@use)
                val results = json.optJSONArray("results") ?: return@use
                for (i in 0 until results.length()) {
                    val item = results.getJSONObject(i)
                    val name = item.optString("trackName")
                    val artist = item.optString("artistName")
                    if (name.isNotBlank() && artist.isNotBlank()) {
                        suggestions.add("$name ($artist)")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching suggestions: ${e.message}")
        }
        suggestions
    }

    /**
     * Searches albums on both providers, merging iTunes first and removing duplicates by a
     * lowercase title-artist key, as search does. Unlike search, nothing else is filtered out.
     * Both album fetchers already catch their own exceptions, so the catch around each await is a
     * second layer.
     */
    suspend fun searchAlbums(query: String): List<FeaturedAlbum> = supervisorScope {
        // Under a supervisor, one provider failing leaves the other's albums.
        val itunesAsync = async(Dispatchers.IO) { fetchItunesAlbums(query) }
        val deezerAsync = async(Dispatchers.IO) { fetchDeezerAlbums(query) }

        val itunesAlbums = try { itunesAsync.await() } catch (e: Exception) { emptyList() }
        val deezerAlbums = try { deezerAsync.await() } catch (e: Exception) { emptyList() }

        val seen = HashSet<String>()
        val combined = mutableListOf<FeaturedAlbum>()

        for (album in itunesAlbums + deezerAlbums) {
            val key = "${album.title.lowercase().trim()}-${album.artist.lowercase().trim()}"
            if (!seen.contains(key)) {
                seen.add(key)
                combined.add(album)
            }
        }
        
        combined
    }

    /**
     * Returns up to 25 albums from iTunes. A non-success status or a missing results array gives
     * an empty list. An exception part-way through returns the albums already added before it.
     */
    internal fun fetchItunesAlbums(query: String): List<FeaturedAlbum> {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = "https://itunes.apple.com/search?term=$encodedQuery&entity=album&limit=25"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "GallaVia/1.0 (Android)")
            .build()
        
        val albums = mutableListOf<FeaturedAlbum>()
        return try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val body = response.body?.string() ?: return emptyList()
                val json = JSONObject(body)
                val results = json.optJSONArray("results") ?: return emptyList()
                
                for (i in 0 until results.length()) {
                    val item = results.getJSONObject(i)
                    val collectionId = item.optLong("collectionId").toString()
                    val name = item.optString("collectionName")
                    val artist = item.optString("artistName")
                    val artwork = item.optString("artworkUrl100")
                    // Only the exact string "explicit" marks an album as explicit. Any other
                    // value, or no value at all, counts as not explicit.
                    val isExplicit = item.optString("collectionExplicitness") == "explicit"
                    
                    // Upscales the artwork to the 600-pixel variant by rewriting its size suffix.
                    val finalArtwork = artwork
                        .replace("100x100bb.jpg", "600x600bb.jpg")
                        .replace("100x100bb.png", "600x600bb.jpg")
                        
                    if (name.isNotBlank() && artist.isNotBlank()) {
                        // fetchAlbumTracks checks the "itunes-album-" id prefix to send a request
                        // straight to the iTunes lookup by collection id.
                        albums.add(
                            FeaturedAlbum(
                                title = name,
                                artist = artist,
                                coverUrl = finalArtwork,
                                isExplicit = isExplicit,
                                id = "itunes-album-$collectionId"
                            )
                        )
                    }
                }
                albums
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchItunesAlbums error: ${e.message}")
            albums
        }
    }

    /**
     * Returns up to 25 albums from Deezer's album search, with the same empty-list and
     * partial-result rules as fetchItunesAlbums.
     */
    internal fun fetchDeezerAlbums(query: String): List<FeaturedAlbum> {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = "https://api.deezer.com/search/album?q=$encodedQuery&limit=25"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "GallaVia/1.0 (Android)")
            .build()
            
        val albums = mutableListOf<FeaturedAlbum>()
        return try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val body = response.body?.string() ?: return emptyList()
                val json = JSONObject(body)
                val data = json.optJSONArray("data") ?: return emptyList()
                
                for (i in 0 until data.length()) {
                    val item = data.getJSONObject(i)
                    val id = item.optLong("id").toString()
                    val title = item.optString("title")
                    // A missing artist object gives an empty name, which drops the album at the
                    // check below.
                    val artist = item.optJSONObject("artist")?.optString("name") ?: ""
                    
                    // Extract the highest resolution cover available
                    val coverUrl = item.optString("cover_xl").takeIf { it.isNotBlank() } 
                        ?: item.optString("cover_big").takeIf { it.isNotBlank() }
                        ?: item.optString("cover_medium")
                    
                    // Deezer's explicit_lyrics field is a JSON boolean, unlike the string field
                    // iTunes uses. A missing value counts as false.
                    val isExplicit = item.optBoolean("explicit_lyrics", false)
                    
                    if (title.isNotBlank() && artist.isNotBlank()) {
                        // The "deezer-album-" id prefix makes fetchAlbumTracks call
                        // fetchDeezerAlbumTracksById directly.
                        albums.add(
                            FeaturedAlbum(
                                title = title,
                                artist = artist,
                                coverUrl = coverUrl,
                                isExplicit = isExplicit,
                                id = "deezer-album-$id"
                            )
                        )
                    }
                }
                albums
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchDeezerAlbums error: ${e.message}")
            albums
        }
    }

    /**
     * Returns the album cover URL (or null) paired with the album's tracks. Given an id from
     * searchAlbums, it calls one provider's lookup directly. Otherwise it searches both providers
     * by title and artist at the same time and combines what they find.
     */
    suspend fun fetchAlbumTracks(
        albumTitle: String,
        artistName: String = "",
        albumId: String? = null
    ): Pair<String?, List<Track>> = withContext(Dispatchers.IO) {
        // Double quotes are removed and the ends trimmed. These cleaned values serve as the search
        // term, the fallback track fields and the cache keys, so a title wrapped in quotes and
        // spaces is cached under its bare text.
        val cleanAlbum = albumTitle.replace("\"", "").trim()
        val cleanArtist = artistName.replace("\"", "").trim()
        
        // A title that is blank after cleaning ends the call with no cover and no tracks, before
        // any network request.
        if (cleanAlbum.isBlank()) return@withContext null to emptyList()

        // A prefixed id skips the search step, and the part after the prefix is passed on as the
        // provider's own id. For example, "itunes-album-123" looks up collection 123. Ids with any
        // other prefix fall through to the search below.
        if (albumId != null && albumId.startsWith("itunes-album-")) {
            val cid = albumId.removePrefix("itunes-album-")
            return@withContext fetchItunesAlbumTracksById(cid, cleanAlbum, cleanArtist)
        }

        if (albumId != null && albumId.startsWith("deezer-album-")) {
            val did = albumId.removePrefix("deezer-album-")
            return@withContext fetchDeezerAlbumTracksById(did, cleanAlbum, cleanArtist)
        }

        // Each async block runs in the withContext scope on Dispatchers.IO. Each block catches its
        // own exceptions and returns null or an empty pair, so a failure in one provider does not
        // cancel the other.
        val itunesAsync = async {
            try {
                // Example: album "Thriller" with a blank artist gives the term "Thriller" after
                // trim, not "Thriller " with a trailing space.
                val queryTerm = "$cleanAlbum $cleanArtist".trim()
                val encodedQuery = URLEncoder.encode(queryTerm, "UTF-8")
                // Search iTunes albums
                val searchUrl = "https://itunes.apple.com/search?term=$encodedQuery&entity=album&limit=5"
                val searchRequest = Request.Builder()
                    .url(searchUrl)
                    .header("User-Agent", "GallaVia/1.0 (Android)")
                    .build()
                
                // 1. Search collectionId
                val collId = httpClient.newCall(searchRequest).execute().use { resp ->
                    if (!resp.isSuccessful) return@async null
                    val body = resp.body?.string() ?: return@async null
                    val json = JSONObject(body)
                    val arr = json.optJSONArray("results") ?: return@async null
                    // Locate the first album result
                    for (i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        // The first result whose wrapperType is "collection" wins, and return@use
                        // hands its id out as collId. return@async null ends this whole provider
                        // with null, which the await below treats as no result.
                        if (item.optString("wrapperType") == "collection") {
                            return@use item.optLong("collectionId")
                        }
                    }
                    return@async null
                }

                // 2. Lookup tracks of the collectionId
                val tracks = mutableListOf<Track>()
                var coverUrl: String? = null
                
                // entity=song asks the lookup for the album's songs. Entries whose wrapperType is
                // not "track" are skipped below.
                val lookupUrl = "https://itunes.apple.com/lookup?id=${collId}&entity=song"
                val lookupRequest = Request.Builder()
                    .url(lookupUrl)
                    .header("User-Agent", "GallaVia/1.0 (Android)")
                    .build()
                
                httpClient.newCall(lookupRequest).execute().use { lresp ->
                    if (lresp.isSuccessful) {
                        // A null body becomes an empty string, and parsing an empty string throws.
                        // The outer catch then turns that into no cover and no tracks.
                        val lbody = lresp.body?.string() ?: ""
                        val ljson = JSONObject(lbody)
                        val larr = ljson.optJSONArray("results") ?: return@use
                        
                        for (i in 0 until larr.length()) {
                            val titem = larr.getJSONObject(i)
                            if (titem.optString("wrapperType") != "track") continue
                            
                            val trackId = titem.optLong("trackId").toString()
                            val trackName = titem.optString("trackName")
                            val artist = titem.optString("artistName")
                            val collName = titem.optString("collectionName")
                            val durationMs = titem.optLong("trackTimeMillis", 0L)
                            val previewUrl = titem.optString("previewUrl")
                            val artwork = titem.optString("artworkUrl100")
                                .replace("100x100bb.jpg", "600x600bb.jpg")
                                .replace("100x100bb.png", "600x600bb.jpg")
                            
                            // The first non-blank artwork among the tracks becomes the album
                            // cover. Each track keeps its own artwork and falls back to that cover
                            // only when its own artwork is blank.
                            if (coverUrl == null && artwork.isNotBlank()) {
                                coverUrl = artwork
                            }

                            // A blank artist or album name on a track falls back to the cleaned
                            // requested values.
                            if (trackName.isNotBlank()) {
                                tracks.add(Track(
                                    id = "itunes-$trackId",
                                    name = trackName,
                                    artist = if (artist.isNotBlank()) artist else cleanArtist,
                                    album = if (collName.isNotBlank()) collName else cleanAlbum,
                                    durationSeconds = durationMs / 1000,
                                    coverUrl = artwork.ifBlank { coverUrl ?: "" },
                                    audioUrl = previewUrl
                                ))
                            }
                        }
                    }
                }
                coverUrl to tracks
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch album tracks from iTunes: ${e.message}")
                null to emptyList<Track>()
            }
        }

        // The Deezer side takes the first album hit from a five-result search, then loads that
        // album's page to get its cover and tracks.
        val deezerAsync = async {
            try {
                val queryTerm = "$cleanAlbum $cleanArtist".trim()
                val encodedQuery = URLEncoder.encode(queryTerm, "UTF-8")
                // Search Deezer albums
                val searchUrl = "https://api.deezer.com/search/album?q=$encodedQuery&limit=5"
                val searchRequest = Request.Builder()
                    .url(searchUrl)
                    .header("User-Agent", "GallaVia/1.0 (Android)")
                    .build()
                
                // 1. Search albumId
                val foundAlbumId = httpClient.newCall(searchRequest).execute().use { resp ->
                    if (!resp.isSuccessful) return@async null
                    val body = resp.body?.string() ?: return@async null
                    val json = JSONObject(body)
                    val data = json.optJSONArray("data") ?: return@async null
                    if (data.length() > 0) {
                        // return@use passes the first hit's id out as foundAlbumId. An empty data
                        // array or a failed request ends this provider with null.
                        return@use data.getJSONObject(0).optLong("id")
                    }
                    return@async null
                }

                // 2. Fetch album page
                val tracks = mutableListOf<Track>()
                var coverUrl: String? = null
                
                val albumUrl = "https://api.deezer.com/album/$foundAlbumId"
                val albumRequest = Request.Builder()
                    .url(albumUrl)
                    .header("User-Agent", "GallaVia/1.0 (Android)")
                    .build()
                
                httpClient.newCall(albumRequest).execute().use { aresp ->
                    if (aresp.isSuccessful) {
                        val abody = aresp.body?.string() ?: ""
                        val ajson = JSONObject(abody)
                        // The cover falls back from cover_xl to cover_big to cover_medium. It is
                        // set before the track list is read, so it is kept even when the tracks
                        // object is missing.
                        coverUrl = ajson.optString("cover_xl").takeIf { it.isNotBlank() }
                            ?: ajson.optString("cover_big").takeIf { it.isNotBlank() }
                            ?: ajson.optString("cover_medium")
                        
                        val tracksContainer = ajson.optJSONObject("tracks") ?: return@use
                        val tarr = tracksContainer.optJSONArray("data") ?: return@use
                        
                        for (i in 0 until tarr.length()) {
                            val titem = tarr.getJSONObject(i)
                            val trackId = titem.optLong("id").toString()
                            val trackName = titem.optString("title")
                            val duration = titem.optLong("duration", 0L)
                            val previewUrl = titem.optString("preview")
                            
                            // A track without an artist object takes the cleaned requested artist.
                            // Every track gets the requested album title and the album-wide cover.
                            val artist = titem.optJSONObject("artist")?.optString("name") ?: cleanArtist
                            
                            if (trackName.isNotBlank()) {
                                tracks.add(Track(
                                    id = "deezer-$trackId",
                                    name = trackName,
                                    artist = artist,
                                    album = cleanAlbum,
                                    durationSeconds = duration,
                                    coverUrl = coverUrl ?: "",
                                    audioUrl = previewUrl
                                ))
                            }
                        }
                    }
                }
                coverUrl to tracks
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch album tracks from Deezer: ${e.message}")
                null to emptyList<Track>()
            }
        }

        // await yields null when a provider block returned null early. Both a null and a thrown
        // exception become an empty pair.
        val itunesRes = try { itunesAsync.await() ?: (null to emptyList<Track>()) } catch (e: Exception) { null to emptyList<Track>() }
        val deezerRes = try { deezerAsync.await() ?: (null to emptyList<Track>()) } catch (e: Exception) { null to emptyList<Track>() }

        // Combine lists. Prefer the iTunes cover and fall back to the Deezer one.
        val cover = itunesRes.first ?: deezerRes.first
        // When both providers found tracks, the result is the iTunes list followed by the Deezer
        // list. Otherwise it is whichever list has entries, or empty if neither does.
        val combinedTracks = if (itunesRes.second.isNotEmpty() && deezerRes.second.isNotEmpty()) {
            // Merge both provider list items
            itunesRes.second + deezerRes.second
        } else {
            itunesRes.second.ifEmpty { deezerRes.second }
        }

        // Cache cover URL
        if (!cover.isNullOrBlank()) {
            // The cover is cached under the cleaned album title and, when an artist was given,
            // also under "album artist", for example "Abbey Road" and "Abbey Road The Beatles". A
            // null or blank cover writes nothing.
            CoverMemoryCache.put(cleanAlbum, cover)
            if (cleanArtist.isNotBlank()) {
                CoverMemoryCache.put("$cleanAlbum $cleanArtist", cover)
            }
        }

        cover to combinedTracks
    }

    /**
     * A blocking lookup of one iTunes collection's songs. A non-null coverHint stays as the cover,
     * since artwork replaces only a null cover. A blank but non-null hint also stops the
     * replacement, which leaves the cover blank. Errors are logged, and the tracks parsed so far
     * are returned.
     */
    internal fun fetchItunesAlbumTracksById(
        collectionId: String,
        cleanAlbum: String,
        cleanArtist: String,
        coverHint: String? = null
    ): Pair<String?, List<Track>> {
        val tracks = mutableListOf<Track>()
        var coverUrl: String? = coverHint

        try {
            val lookupUrl = "https://itunes.apple.com/lookup?id=$collectionId&entity=song"
            val lookupRequest = Request.Builder()
                .url(lookupUrl)
                .header("User-Agent", "GallaVia/1.0 (Android)")
                .build()

            httpClient.newCall(lookupRequest).execute().use { resp ->
                if (resp.isSuccessful) {
                    // A null body becomes an empty string, whose parsing throws into the catch
                    // below, leaving no tracks and the hint as the cover.
                    val body = resp.body?.string() ?: ""
                    val json = JSONObject(body)
                    val results = json.optJSONArray("results") ?: return@use

                    for (i in 0 until results.length()) {
                        val item = results.getJSONObject(i)
                        if (item.optString("wrapperType") != "track") continue

                        val trackId = item.optLong("trackId").toString()
                        val trackName = item.optString("trackName")
                        val artistName = item.optString("artistName")
                        val collName = item.optString("collectionName")
                        val durationMs = item.optLong("trackTimeMillis", 0L)
                        val previewUrl = item.optString("previewUrl")
                        val artwork = item.optString("artworkUrl100")
                            .replace("100x100bb.jpg", "600x600bb.jpg")
                            .replace("100x100bb.png", "600x600bb.jpg")

                        if (coverUrl == null && artwork.isNotBlank()) {
                            coverUrl = artwork
                        }

                        // A blank per-track artist or album name falls back to the cleaned values
                        // passed in by the caller.
                        if (trackName.isNotBlank()) {
                            tracks.add(Track(
                                id = "itunes-$trackId",
                                name = trackName,
                                artist = if (artistName.isNotBlank()) artistName else cleanArtist,
                                album = if (collName.isNotBlank()) collName else cleanAlbum,
                                durationSeconds = durationMs / 1000,
                                coverUrl = artwork.ifBlank { coverUrl ?: "" },
                                audioUrl = previewUrl
                            ))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Lookup iTunes album tracks failed: ${e.message}")
        }

        // The cache write happens after the try, so a cover found before an error, or a non-blank
        // hint, is still stored under both keys.
        if (!coverUrl.isNullOrBlank()) {
            CoverMemoryCache.put(cleanAlbum, coverUrl!!)
            if (cleanArtist.isNotBlank()) {
                CoverMemoryCache.put("$cleanAlbum $cleanArtist", coverUrl!!)
            }
        }

        return coverUrl to tracks
    }

    /**
     * A blocking load of one Deezer album page. A non-blank coverHint always wins over the page's
     * covers. Otherwise the page's cover_xl, cover_big, cover_medium chain is used. Errors are
     * logged, and the tracks parsed so far are returned.
     */
    internal fun fetchDeezerAlbumTracksById(
        albumId: String,
        cleanAlbum: String,
        cleanArtist: String,
        coverHint: String? = null
    ): Pair<String?, List<Track>> {
        val tracks = mutableListOf<Track>()
        var coverUrl: String? = coverHint

        try {
            val albumUrl = "https://api.deezer.com/album/$albumId"
            val albumRequest = Request.Builder()
                .url(albumUrl)
                .header("User-Agent", "GallaVia/1.0 (Android)")
                .build()

            httpClient.newCall(albumRequest).execute().use { resp ->
                if (resp.isSuccessful) {
                    val body = resp.body?.string() ?: ""
                    val json = JSONObject(body)
                    // Example: with a null hint, a blank cover_xl and a set cover_big, the cover
                    // is cover_big. The cover is set before the track list is read, so it survives
                    // a missing tracks object.
                    coverUrl = if (coverHint.isNullOrBlank()) {
                        (json.optString("cover_xl").takeIf { it.isNotBlank() }
                            ?: json.optString("cover_big").takeIf { it.isNotBlank() }
                            ?: json.optString("cover_medium")).ifBlank { coverHint }
                    } else {
                        coverHint
                    }

                    val tracksContainer = json.optJSONObject("tracks") ?: return@use
                    val tarr = tracksContainer.optJSONArray("data") ?: return@use

                    for (i in 0 until tarr.length()) {
                        val titem = tarr.getJSONObject(i)
                        val trackId = titem.optLong("id").toString()
                        val trackName = titem.optString("title")
                        val duration = titem.optLong("duration", 0L)
                        val previewUrl = titem.optString("preview")
                        // A track without an artist object uses the cleaned requested artist.
                        // Every track takes cleanAlbum as its album name rather than a value from
                        // the page.
                        val artist = titem.optJSONObject("artist")?.optString("name") ?: cleanArtist

                        if (trackName.isNotBlank()) {
                            tracks.add(Track(
                                id = "deezer-$trackId",
                                name = trackName,
                                artist = artist,
                                album = cleanAlbum,
                                durationSeconds = duration,
                                coverUrl = coverUrl ?: "",
                                audioUrl = previewUrl
                            ))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Lookup Deezer album tracks failed: ${e.message}")
        }

        // As on the iTunes side, this runs after the try as well, so a cover found before a
        // failure is still cached under the album key and, with an artist, the combined key.
        if (!coverUrl.isNullOrBlank()) {
            CoverMemoryCache.put(cleanAlbum, coverUrl!!)
            if (cleanArtist.isNotBlank()) {
                CoverMemoryCache.put("$cleanAlbum $cleanArtist", coverUrl!!)
            }
        }

        return coverUrl to tracks
    }
}
