/*
 * Finds and downloads full-length audio for a track, and looks up cover and artist images.
 * executeDownload drives the flow. It first initialises the yt-dlp and FFmpeg engines and returns
 * a cached <trackId>.prism file if one passes the checks. Otherwise it asks
 * resolveBestAudioVideoUrl for a watch URL, which it builds by fetching YouTube search pages,
 * parsing candidates with regexes and scoring them. It then runs yt-dlp once, with one retry on
 * error, and as a last resort writes a stream found through Piped via downloadDirectStream. A
 * track's files share the prism_music directory and the trackId name prefix, which is how the
 * yt-dlp output is found again, and isValidAudioFile checks each file the download accepts.
 */
package com.gallavia.nativeapp.download

import android.content.Context
import android.util.Log
import com.gallavia.nativeapp.data.network.OutsideHosts
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton whose only mutable state is the init flag and the lazily built OkHttp
 * client, which the Piped, artwork, direct-stream and Deezer calls share.
 */
object NativeExtractor {
    private const val TAG = "NativeExtractor"

    /**
     * Volatile so the first check in initEngines, made outside the lock, sees a write made under
     * the lock by another thread.
     */
    @Volatile
    private var isInitialized = false

    /**
     * Built on first use, and every request through it passes OutsideHosts.interceptor. The
     * YouTube page fetch uses HttpURLConnection instead and only routes its URL through
     * OutsideHosts.url.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .addInterceptor(OutsideHosts.interceptor)
            .build()
    }

    // Initialize the Youtube-DL and FFmpeg native engines
    fun initEngines(context: Context) {
        // Double-checked locking: the fast exit skips the lock once initialised, and the re-check
        // under the lock stops two racing callers from initialising twice.
        if (isInitialized) return
        synchronized(this) {
            if (isInitialized) return
            try {
                // The application context is passed so the engines do not keep a reference to a
                // shorter-lived context such as an Activity.
                val appContext = context.applicationContext
                YoutubeDL.getInstance().init(appContext)
                FFmpeg.getInstance().init(appContext)
                // Set only after both inits return. If either throws, the flag stays false and the
                // next call runs both inits again.
                isInitialized = true
                Log.d(TAG, "YoutubeDL and FFmpeg native engines initialized successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing native YoutubeDL/FFmpeg", e)
            }
        }
    }

    // Fetches the HTML of the YouTube search results page for a query
    private fun fetchYouTubeHtml(query: String): String? {
        // Declared outside the try so the finally block can close them even when the request fails
        // partway.
        var reader: BufferedReader? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            // The request sends a mobile-browser User-Agent and an English Accept-Language, with
            // 7-second connect and read timeouts.
            val url = URL(OutsideHosts.url("https://www.youtube.com/results?search_query=$encodedQuery"))
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            urlConnection.connectTimeout = 7000
            urlConnection.readTimeout = 7000

            // Lines are appended without separators, so the page becomes one long string with its
            // newlines dropped.
            reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val responseBuilder = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                responseBuilder.append(line)
                // The cap is checked only after a whole line is appended, so the result can exceed
                // 350,000 characters by up to one line.
                if (responseBuilder.length > 350000) break // Stop once enough of the page has been read
            }
            return responseBuilder.toString()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch YouTube HTML for $query: ${e.message}")
            // Any failure, including an HTTP error status that makes inputStream throw, becomes
            // null, and every caller treats null as an empty page.
            return null
        } finally {
            try {
                reader?.close()
            } catch (ignored: Exception) {}
            try {
                urlConnection?.disconnect()
            } catch (ignored: Exception) {}
        }
    }

    /**
     * One search hit. A durationSeconds of 0 means no length text was found, and scoring and the
     * duration fallback treat it as unknown. isTopic is the text check done in extractCandidates.
     */
    data class YouTubeCandidate(
        val videoId: String,
        val title: String,
        val durationSeconds: Long = 0,
        val isTopic: Boolean = false
    )

    // Parse candidates from the YouTube search HTML with regular expressions
    private fun extractCandidates(html: String): List<YouTubeCandidate> {
        /**
         * The list keeps page order, which later settles ties in scoring and picks the last-resort
         * candidate.
         */
        val candidates = mutableListOf<YouTubeCandidate>()
        val seenVideos = mutableSetOf<String>()

        // 1. Regex to find videoIds in YouTube's page source
        val videoIdRegex = Pattern.compile("\"videoId\":\"([a-zA-Z0-9_-]{11})\"")
        val matcher = videoIdRegex.matcher(html)
        
        /**
         * Collects at most 16 distinct ids per page, and seenVideos skips every repeat of an id
         * already taken.
         */
        while (matcher.find() && candidates.size < 16) {
            val videoId = matcher.group(1) ?: continue
            if (seenVideos.contains(videoId)) continue
            seenVideos.add(videoId)

            // Parse title from local context
            var title = ""
            var duration = 0L
            var isTopic = false
            
            // Title, duration and Topic markers are searched only in a window from 500 characters
            // before the id match to 1000 after it, clamped to the page. Example: a 23-character
            // match at 300–323 gives the window 0–1323.
            val begin = (matcher.start() - 500).coerceAtLeast(0)
            val end = (matcher.end() + 1000).coerceAtMost(html.length)
            val nearbyHtml = html.substring(begin, end)

            // Search title text in nearby JSON
            val titleMatcher = Pattern.compile("\"title\":\\{\"runs\":\\[\\{\"text\":\"([^\"]+)\"").matcher(nearbyHtml)
            if (titleMatcher.find()) {
                title = titleMatcher.group(1) ?: ""
            } else {
                val altTitleMatcher = Pattern.compile("\"label\":\"([^\"]+)\"").matcher(nearbyHtml)
                if (altTitleMatcher.find()) {
                    title = altTitleMatcher.group(1) ?: ""
                }
            }

            // Parse duration
            val durationMatcher = Pattern.compile("\"lengthText\":\\{\"simpleText\":\"([0-9:]+)\"").matcher(nearbyHtml)
            if (durationMatcher.find()) {
                val dStr = durationMatcher.group(1) ?: ""
                duration = parseDurationToSeconds(dStr)
            }

            // The Topic flag is set if either marker appears anywhere in the window or in the
            // parsed title.
            if (nearbyHtml.contains("- Topic") || nearbyHtml.contains("\"Topic\"") || title.contains("- Topic")) {
                isTopic = true
            }

            candidates.add(YouTubeCandidate(videoId, title, duration, isTopic))
        }
        return candidates
    }

    /**
     * Converts m:ss or h:mm:ss to seconds. Any other number of parts gives 0, and an empty part
     * counts as 0. Example: "1:02:05" gives 3600 + 120 + 5 = 3725, and "45" gives 0.
     */
    private fun parseDurationToSeconds(timeStr: String): Long {
        val parts = timeStr.split(":")
        val nums = parts.map { it.toLongOrNull() ?: 0L }
        return when (nums.size) {
            2 -> nums[0] * 60 + nums[1] // mm:ss
            3 -> nums[0] * 3600 + nums[1] * 60 + nums[2] // hh:mm:ss
            else -> 0L
        }
    }

    // Scores a candidate by title keywords, artist/title match and duration
    private fun scoreCandidate(candidate: YouTubeCandidate, cleanTitle: String, primaryArtist: String, expectedDurationSec: Long = 0): Int {
        var score = 0
        val t = candidate.title.lowercase()
        val cTitle = cleanTitle.lowercase()
        val cArt = primaryArtist.lowercase()

        // 1. Topic / Auto-Generated Channel or Audio Metadata Priority (95 points)
        if (candidate.isTopic) {
            // Only one of the three tiers can apply, because of the else-if chain.
            score += 95
        } else if (t.contains("- topic") || t.contains("official audio") || t.contains("audio oficial")) {
            score += 95
        } else if (t.contains("audio") || t.contains("album version")) {
            score += 60
        }

        // 2. Lyric Video bonus (+85 points)
        if (t.contains("lyric") || t.contains("lyrics") || t.contains("letra") || t.contains("letra oficial") || t.contains("official lyric")) {
            score += 85
        }

        // 3. Official Video / Music Video penalty (-100 points) unless it is a lyric, audio or Topic upload
        if ((t.contains("official music video") || t.contains("official video") || t.contains("video oficial") || t.contains("videoclip") || t.contains("mv")) &&
            !t.contains("lyric") && !t.contains("lyrics") && !t.contains("audio") && !candidate.isTopic) {
            // Lyric, audio and Topic uploads are exempt here. A title holding both "official
            // video" and "live" takes both penalties, -100 and -120.
            score -= 100
        }

        // 4. Non-canonical Versions penalties (-120 points)
        if (t.contains("live") || t.contains("en vivo") || t.contains("concert") || t.contains("cover") || 
            t.contains("reaction") || t.contains("reacción") || t.contains("behind the scenes") || 
            t.contains("trailer") || t.contains("teaser") || t.contains("slowed") || t.contains("sped up") || 
            t.contains("parodia") || t.contains("instrumental")) {
            score -= 120
        }
        
        // 5. Remix penalty if the clean title doesn't contain Remix
        if (t.contains("remix") && !cTitle.contains("remix")) {
            // Skipped when the wanted title itself mentions remix, so a requested remix is not
            // penalised.
            score -= 80
        }

        // 6. Artist match bonus (+25 points)
        if (cArt.isNotEmpty() && (t.contains(cArt) || candidate.isTopic)) {
            // A Topic candidate gets the artist bonus even when the name is not in its title.
            score += 25
        }

        // 7. Title match bonus (+30 points)
        if (cTitle.isNotEmpty() && t.contains(cTitle)) {
            score += 30
        }

        // 8. Duration adjustment (+60 to -110 points)
        if (expectedDurationSec > 0 && candidate.durationSeconds > 0) {
            val diff = abs(candidate.durationSeconds - expectedDurationSec)
            when {
                diff <= 2 -> score += 60 // Excellent match
                diff <= 4 -> score += 35 // Good match
                diff <= 7 -> score += 10 // Acceptable
                diff in 8..15 -> score -= 40 // Suspect
                diff > 15 -> score -= 110 // Very suspicious / wrong track
            }
        }

        return score
    }

    // Dynamic Audio Video ID or Full URL Resolver using YouTube HTTP HTML parsing & multi-query scoring
    suspend fun resolveBestAudioVideoUrl(artist: String, title: String, expectedDurationSec: Long = 0): String? = withContext(Dispatchers.IO) {
        // Only the part before the first comma, ampersand, bullet or slash is kept, so "A & B, C"
        // gives "A". A blank artist gives "", which drops the "artist - " prefix from queries,
        // skips the Topic query and disables the artist bonus.
        val primaryArtist = if (artist.isBlank()) "" else artist.split(Regex("[,&•/]")).firstOrNull()?.trim() ?: ""
        // Removes, ignoring case, parenthesised groups that mention remaster, single or deluxe.
        // Example: "Song (Remastered Version)" gives "Song".
        val cleanTitle = title.replace(Regex("(?i)\\(.*?remaster.*?\\)|\\(.*?single.*?\\)|\\(.*?deluxe.*?\\)"), "").trim()

        val discoveredCandidates = mutableListOf<YouTubeCandidate>()
        val seenIds = mutableSetOf<String>()

        // Merges one page's candidates into the shared list in query order and keeps only the
        // first occurrence of each id. A null page from a failed fetch adds nothing.
        fun addCandidatesFromHtml(html: String?) {
            if (html != null) {
                val parsed = extractCandidates(html)
                for (c in parsed) {
                    if (!seenIds.contains(c.videoId)) {
                        seenIds.add(c.videoId)
                        discoveredCandidates.add(c)
                    }
                }
            }
        }

        // Query 1: Lyric Video
        val query1 = "${if (primaryArtist.isNotEmpty()) "$primaryArtist - " else ""}$cleanTitle Lyric Video"
        addCandidatesFromHtml(fetchYouTubeHtml(query1))

        // Query 2: Official Audio
        val query2 = "${if (primaryArtist.isNotEmpty()) "$primaryArtist - " else ""}$cleanTitle Official Audio"
        addCandidatesFromHtml(fetchYouTubeHtml(query2))

        // Query 3: Topic search, only when an artist is known
        if (primaryArtist.isNotEmpty()) {
            val query3 = "$primaryArtist $cleanTitle Topic"
            addCandidatesFromHtml(fetchYouTubeHtml(query3))
        }

        // Query 4: Standard generic fallback search query if nothing was found before
        if (discoveredCandidates.isEmpty()) {
            val query4 = "${if (primaryArtist.isNotEmpty()) "$primaryArtist - " else ""}$cleanTitle"
            addCandidatesFromHtml(fetchYouTubeHtml(query4))
        }

        // Pick the highest-scoring candidate
        val bestCandidate = discoveredCandidates.maxByOrNull { scoreCandidate(it, cleanTitle, primaryArtist, expectedDurationSec) }
        
        if (bestCandidate != null) {
            // The score is computed again for the log line and for the threshold below.
            val score = scoreCandidate(bestCandidate, cleanTitle, primaryArtist, expectedDurationSec)
            Log.d(TAG, "Selected best audio stream: ${bestCandidate.title} (${bestCandidate.videoId}) with score $score, duration=${bestCandidate.durationSeconds}s (expected=${expectedDurationSec}s)")
            
            // Only accept a positive score
            if (score > 0) {
                // A best score of 0 or less falls through to the duration and page-order
                // fallbacks.
                return@withContext "https://www.youtube.com/watch?v=${bestCandidate.videoId}"
            }
        }

        // Look for candidates with the closest matching duration as secondary backup
        val bestDurationMatch = discoveredCandidates
            .filter { it.durationSeconds > 0 && expectedDurationSec > 0 }
            .minByOrNull { abs(it.durationSeconds - expectedDurationSec) }

        // Takes the candidate whose parsed length is closest to the expected one, ignoring its
        // score. When no expected duration is given, the filter leaves nothing.
        if (bestDurationMatch != null) {
            Log.d(TAG, "Fallback closest by duration: ${bestDurationMatch.title} (${bestDurationMatch.videoId})")
            return@withContext "https://www.youtube.com/watch?v=${bestDurationMatch.videoId}"
        }

        // Return first HTML discovered candidate if any
        if (discoveredCandidates.isNotEmpty()) {
            // The last HTML-based choice: the first candidate found, whatever its score.
            return@withContext "https://www.youtube.com/watch?v=${discoveredCandidates.first().videoId}"
        }

        // Try resolving from original queries
        val fallbackVideoQuery1 = resolveYouTubeVideoUrl(query1)
        if (fallbackVideoQuery1 != null) return@withContext fallbackVideoQuery1

        return@withContext resolveYouTubeVideoUrl(query2)
    }

    // Direct YouTube search with regex HTTP resolution -> resolves a direct YouTube video URL
    suspend fun resolveYouTubeVideoUrl(query: String): String? = withContext(Dispatchers.IO) {
        // A failed fetch gives null at once. Otherwise the first parsed candidate in page order is
        // taken without scoring.
        val html = fetchYouTubeHtml(query) ?: return@withContext null
        val candidates = extractCandidates(html)
        if (candidates.isNotEmpty()) {
            return@withContext "https://www.youtube.com/watch?v=${candidates.first().videoId}"
        }

        // Fallback raw videoId match
        val fallbackMatcher = Pattern.compile("/watch\\?v=([a-zA-Z0-9_-]{11})").matcher(html)
        if (fallbackMatcher.find()) {
            return@withContext "https://www.youtube.com/watch?v=${fallbackMatcher.group(1)}"
        }
        return@withContext null
    }

    // Resolves a direct audio stream URL through Piped API instances
    suspend fun resolveFullAudioStream(query: String): String? = withContext(Dispatchers.IO) {
        // Public Piped API instances, tried in order
        val pipedInstances = listOf(
            "https://pipedapi.kavin.rocks",
            "https://api.piped.private.coffee",
            "https://pipedapi.leptons.xyz",
            "https://inv.tux.pizza"
        )

        // Hosts are tried in list order, and the first one to yield an http audio URL wins. Any
        // exception, such as a network error, bad JSON or a missing field, moves on silently to
        // the next host, and null means every host failed.
        for (host in pipedInstances) {
            try {
                // Search the host API to get video ID
                val encodedQuery = URLEncoder.encode(query, "UTF-8")
                val searchReq = Request.Builder()
                    .url("$host/search?q=$encodedQuery&filter=music_songs")
                    .header("User-Agent", "Mozilla/5.0")
                    .build()

                // use closes the search response even on an early return. A null result from the
                // block means this host gave no stream.
                val streamUrlResult = httpClient.newCall(searchReq).execute().use { searchResp ->
                    if (!searchResp.isSuccessful) return@use null
                    val searchBody = searchResp.body?.string() ?: return@use null
                    // The search body is parsed as a JSON array, and only its first item is used.
                    val items = JSONArray(searchBody)
                    if (items.length() > 0) {
                        val firstItem = items.getJSONObject(0)
                        val rawVideoId = firstItem.optString("url")
                        // The id is taken from the item's url after the first "v=", cut to 11
                        // characters, or else from its videoId field. Example:
                        // "/watch?v=abcdefghijk&x=1" gives "abcdefghijk".
                        val parsedVideoId = if (rawVideoId.contains("v=")) {
                            rawVideoId.split("v=")[1].take(11)
                        } else {
                            firstItem.optString("videoId")
                        }
                        if (parsedVideoId.isBlank()) return@use null

                        // Query video streams from same host
                        val playbackReq = Request.Builder()
                            .url("$host/streams/$parsedVideoId")
                            .header("User-Agent", "Mozilla/5.0")
                            .build()

                        // The stream lookup goes to the same host as the search. The calls are
                        // nested so both responses are closed.
                        return@use httpClient.newCall(playbackReq).execute().use { playbackResp ->
                            if (!playbackResp.isSuccessful) return@use null
                            val streamBody = playbackResp.body?.string() ?: return@use null
                            val streamJson = JSONObject(streamBody)
                            val audioArray = streamJson.optJSONArray("audioStreams")
                            if (audioArray != null && audioArray.length() > 0) {
                                // Take the first stream with an http URL
                                for (i in 0 until audioArray.length()) {
                                    val s = audioArray.getJSONObject(i)
                                    val sUrl = s.optString("url")
                                    if (sUrl.startsWith("http")) {
                                        return@use sUrl
                                    }
                                }
                            }
                            return@use null
                        }
                    }
                    return@use null
                }
                
                if (streamUrlResult != null) {
                    return@withContext streamUrlResult
                }
            } catch (e: Exception) {
                // Failed to pull from this instance -> rotate to the next one
            }
        }
        return@withContext null
    }

    // Helper to download high-quality audio thumbnails
    suspend fun downloadArtwork(artworkUrl: String, destinationFile: File): Boolean = withContext(Dispatchers.IO) {
        if (artworkUrl.isBlank()) return@withContext false
        // The file's content is not checked, only its size, and nothing is fetched in that case.
        if (destinationFile.exists() && destinationFile.length() > 500) return@withContext true // Skip if valid local image exists
        try {
            // The result of mkdirs is ignored. If the directory is missing, FileOutputStream
            // throws and the catch returns false.
            destinationFile.parentFile?.mkdirs()
            val request = Request.Builder()
                .url(artworkUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 10)")
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                val body = response.body ?: return@use false
                body.byteStream().use { inputStream ->
                    FileOutputStream(destinationFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                // Success is judged by size alone. A body of 500 bytes or less returns false, but
                // that file is left in place.
                destinationFile.exists() && destinationFile.length() > 500
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed downloading artwork from $artworkUrl: ${e.message}")
            // Deletes any partly written image so the size check above does not treat it as cached
            // on the next call.
            try {
                destinationFile.delete()
            } catch (ignored: Exception) {}
            false
        }
    }

    // Rejects missing or small files and files starting with a JPEG, PNG or HTML signature
    fun isValidAudioFile(file: File): Boolean {
        // A file under 20,000 bytes is rejected before it is read.
        if (!file.exists() || file.length() < 20000L) return false
        return try {
            FileInputStream(file).use { input ->
                val header = ByteArray(16)
                // Reads up to 16 bytes but checks only the first four, and fewer than four bytes
                // means rejection. The return inside use exits isValidAudioFile itself.
                if (input.read(header) < 4) return false

                val first = header[0].toInt() and 0xFF
                val second = header[1].toInt() and 0xFF
                val third = header[2].toInt() and 0xFF
                val fourth = header[3].toInt() and 0xFF

                val isJpeg = first == 0xFF && second == 0xD8
                val isPng = first == 0x89 && second == 0x50 && third == 0x4E && fourth == 0x47
                val isHtml = (first == 0x3C && second == 0x21) || (first == 0x3C && second == 0x68)

                // Any file that matches none of these signatures passes, and no audio format is
                // positively recognised.
                !isJpeg && !isPng && !isHtml
            }
        } catch (e: Exception) {
            false
        }
    }

    // Full track download: yt-dlp with a fallback query, then a direct Piped stream; saved as <trackId>.prism
    suspend fun executeDownload(
        context: Context,
        trackId: String,
        title: String,
        artist: String,
        streamUrl: String = "", // not used
        quality: String = "medium",
        expectedDurationSec: Long = 0, // used to score candidates by duration
        onProgress: (Float, String?) -> Unit
    ): File? = withContext(Dispatchers.IO) {
        // Initialize our lightweight native engines
        initEngines(context)

        // Every file for a track is written to filesDir/prism_music, and the result of mkdirs is
        // not checked.
        val filesDir = File(context.filesDir, "prism_music")
        filesDir.mkdirs()
        val destinationFile = File(filesDir, "$trackId.prism") // Saved as a .prism container

        // Check and serve if completely downloaded and valid in local persistent storage
        if (destinationFile.exists() && destinationFile.length() > 50000 && isValidAudioFile(destinationFile)) {
            Log.d(TAG, "Cached .prism container found for $trackId")
            onProgress(100f, "Completado")
            return@withContext destinationFile
        }

        // The same artist and title cleanup as in resolveBestAudioVideoUrl, which receives
        // cleanTitle and applies its own pattern once more.
        val primaryArtist = if (artist.isBlank()) "" else artist.split(Regex("[,&•/]")).firstOrNull()?.trim() ?: ""
        val cleanTitle = title.replace(Regex("(?i)\\(.*?remaster.*?\\)|\\(.*?single.*?\\)|\\(.*?deluxe.*?\\)"), "").trim()

        // 1. Signal parsed quality mode:
        // "high" -> ba/bestaudio/b
        // "low" -> worstaudio/worst
        // anything else -> ba[ext=m4a]/ba/bestaudio/b
        val targetFormat = when (quality.lowercase()) {
            "low" -> "worstaudio/worst"
            "medium" -> "ba[ext=m4a]/ba/bestaudio/b"
            "high" -> "ba/bestaudio/b"
            else -> "ba[ext=m4a]/ba/bestaudio/b"
        }

        // %(ext)s is yt-dlp's output-template field, so the file lands as <trackId>.<real
        // extension>, and step 3 finds it by the trackId prefix.
        val fullFilePath = File(filesDir, "$trackId.%(ext)s").absolutePath

        // 2. Download using best-Topic / Audio resolved URL, or fallback queries
        onProgress(20f, "Buscando versión Lyric / Audio...")
        // Null when no search page gave a candidate. yt-dlp then runs its own one-result search,
        // ytsearch1, on the lyric-video query.
        val fullTrackUrl = resolveBestAudioVideoUrl(artist, cleanTitle, expectedDurationSec)
        val searchFallbackQuery = "${if (primaryArtist.isNotEmpty()) "$primaryArtist - " else ""}$cleanTitle Lyric Video"
        var downloadUrl = fullTrackUrl ?: "ytsearch1:$searchFallbackQuery"
        
        Log.d(TAG, "Starting full track download for $trackId via yt-dlp: $downloadUrl")

        // The request passes the chosen format, the output template, one progress line per update,
        // no playlist expansion and a 25-second socket timeout. extractor-args passes
        // player-client names to yt-dlp's YouTube extractor.
        val request = YoutubeDLRequest(downloadUrl).apply {
            addOption("-f", targetFormat)
            addOption("-o", fullFilePath)
            addOption("--newline")
            addOption("--no-playlist")
            addOption("--geo-bypass")
            addOption("--extractor-args", "youtube:player_client=android,web")
            addOption("--socket-timeout", "25")
        }

        try {
            // trackId is passed to YoutubeDL as the id of this run. yt-dlp's 0–100 progress maps
            // linearly onto 20–95: for example, 40 gives 20 + 30 = 50.
            YoutubeDL.getInstance().execute(request, trackId) { progress, _, line ->
                // Scale progress from 20 to 95% (proportional to actual file progress)
                val calculated = (20f + (progress * 0.75f)).coerceIn(20f, 95f)
                onProgress(calculated, line)
            }
        } catch (e: Exception) {
            // Any exception from the first run leads to exactly one retry with the Official Audio
            // query. A failure there is only logged, and the method still scans for files below.
            Log.w(TAG, "Primary yt-dlp download failed, trying fallback official audio: ${e.message}")
            // Fallback: Official Audio query
            val fallbackQ = "${if (primaryArtist.isNotEmpty()) "$primaryArtist - " else ""}$cleanTitle Official Audio"
            val directFallbackUrl = resolveYouTubeVideoUrl(fallbackQ) ?: "ytsearch1:$fallbackQ"
            
            val fallbackReq = YoutubeDLRequest(directFallbackUrl).apply {
                addOption("-f", targetFormat)
                addOption("-o", fullFilePath)
                addOption("--newline")
                addOption("--no-playlist")
                addOption("--geo-bypass")
                addOption("--extractor-args", "youtube:player_client=android,web")
                addOption("--socket-timeout", "25")
            }
            try {
                // The retry gets its own id with a _fb suffix but writes to the same output
                // template.
                YoutubeDL.getInstance().execute(fallbackReq, "${trackId}_fb") { progress, _, line ->
                    val calculated = (20f + (progress * 0.75f)).coerceIn(20f, 95f)
                    onProgress(calculated, line)
                }
            } catch (e2: Exception) {
                Log.e(TAG, "Fallback yt-dlp also failed: ${e2.message}")
            }
        }

        // 3. Find the file written by yt-dlp, skipping partial and temporary files (a direct-stream
        // ".download" among them) and other tracks' files; the newest is taken.
        val candidates = filesDir.listFiles { _, name ->
            name.startsWith("$trackId.") && !name.endsWith(".part") && !name.endsWith(".ytdl") && !name.endsWith(".download")
        }

        // Sorting newest first prefers a file from the latest run. The first file that passes
        // isValidAudioFile wins, and it must also exceed 50,000 bytes.
        val validYdlFile = candidates?.sortedByDescending { it.lastModified() }?.find { isValidAudioFile(it) }
        if (validYdlFile != null && validYdlFile.length() > 50000) {
            // Rename matched resolved file directly to our standard file path (.prism format)
            val finalFile = if (validYdlFile.absolutePath != destinationFile.absolutePath) {
                if (destinationFile.exists()) destinationFile.delete()
                if (validYdlFile.renameTo(destinationFile)) destinationFile else validYdlFile
            } else {
                validYdlFile
            }
            onProgress(100f, "Completado")
            return@withContext finalFile
        }

        // 4. Fallback: direct audio stream download through the Piped API
        Log.d(TAG, "Attempting high-speed direct full audio stream resolution for $cleanTitle $primaryArtist")
        // Progress can fall back here from as high as 95 to 35, because the yt-dlp phase may have
        // reported progress before it failed.
        onProgress(35f, "Obteniendo audio completo...")
        // The Piped search puts the title before the artist, unlike the artist-first YouTube
        // queries.
        val pipedStream = resolveFullAudioStream("$cleanTitle $primaryArtist")
        if (!pipedStream.isNullOrBlank()) {
            val downloaded = downloadDirectStream(pipedStream, destinationFile, onProgress)
            // Needs more than 100,000 bytes, a higher bar than the yt-dlp path's 50,000.
            if (downloaded != null && downloaded.length() > 100000 && isValidAudioFile(downloaded)) {
                onProgress(100f, "Completado")
                return@withContext downloaded
            }
        }
        
        Log.e(TAG, "Full track audio could not be resolved for $trackId")
        // Null means every path failed, and in that case progress is never set to 100.
        return@withContext null
    }

    // HTTP stream writer for locally wrapped streams
    private fun downloadDirectStream(url: String, destinationFile: File, onProgress: (Float, String?) -> Unit): File? {
        // Bytes go to <name>.download first so a partial transfer never sits at the .prism path.
        // Step 3 of executeDownload skips this suffix for the same reason.
        val tempDownloadFile = File(destinationFile.parentFile, "${destinationFile.name}.download")
        try {
            // This phase reports progress in the 25–95 part of the callback range.
            onProgress(25f, "Descargando contenedor...")
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "GallaVia/1.0 (Android)")
                .build()
            
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                // OkHttp gives -1 when the length is unknown, and then no per-chunk progress is
                // reported.
                val totalLength = body.contentLength()
                
                body.byteStream().use { bis ->
                    tempDownloadFile.outputStream().use { fos ->
                        val buffer = ByteArray(8192)
                        var downloaded = 0L
                        var readLength: Int
                        while (bis.read(buffer).also { readLength = it } != -1) {
                            fos.write(buffer, 0, readLength)
                            downloaded += readLength
                            if (totalLength > 0) {
                                // Example: 3 MB read of 12 MB gives 25 + 0.25 × 70 = 42.5.
                                val calc = (25f + ((downloaded.toFloat() / totalLength) * 70f)).coerceIn(25f, 95f)
                                onProgress(calc, null)
                            }
                        }
                    }
                }
                // The file is kept only above 20,000 bytes. Otherwise the temp file is deleted and
                // null returned.
                if (tempDownloadFile.exists() && tempDownloadFile.length() > 20000) {
                    // Rename to our formal extension
                    if (destinationFile.exists()) destinationFile.delete()
                    // The rename's result is not checked. If it fails, destinationFile has already
                    // been deleted, so the caller's size check rejects the returned file.
                    tempDownloadFile.renameTo(destinationFile)
                    return destinationFile
                }
                tempDownloadFile.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed downloading direct stream: ${e.message}", e)
            // An interrupted transfer leaves no partial temp file behind.
            tempDownloadFile.delete()
        }
        return null
    }

    // Helper to fetch actual artist profile picture from the public Deezer search API
    suspend fun fetchRealArtistAvatar(artist: String): String = withContext(Dispatchers.IO) {
        try {
            // The artist name is trimmed but not split, unlike the queries used for downloads.
            val query = URLEncoder.encode(artist.trim(), "UTF-8")
            val request = Request.Builder()
                .url("https://api.deezer.com/search/artist?q=$query&limit=1")
                .header("User-Agent", "GallaVia/1.0 (Android)")
                .build()
            // Only the first artist is requested, and the big picture is preferred over the medium
            // one. A failed request, an exception or no match yields an empty string, never null.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: return@use ""
                    val json = JSONObject(body)
                    val data = json.optJSONArray("data")
                    if (data != null && data.length() > 0) {
                        val artistItem = data.getJSONObject(0)
                        val picBig = artistItem.optString("picture_big")
                        if (picBig.isNotBlank()) return@use picBig
                        val picMed = artistItem.optString("picture_medium")
                        if (picMed.isNotBlank()) return@use picMed
                    }
                }
                ""
            }
        } catch (e: Exception) {
            // silently fail
            ""
        }
    }
}
