// Stand-in for com.yausername.youtubedl_android.YoutubeDL (youtubedl-android, which runs yt-dlp
// on an Android-only embedded Python and cannot run on this JVM). Only the members NativeExtractor
// calls: getInstance(), init(context) and execute(request, processId, callback). execute downloads
// the requested URL (a "ytsearch1:<query>" URL takes the first result of the YouTube results page)
// through OutsideHosts to the "-o" path, reporting progress like yt-dlp, and throws as the engine
// does when the URL does not answer.
package com.yausername.youtubedl_android

import android.content.Context
import com.gallavia.nativeapp.data.network.OutsideHosts
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object YoutubeDL {
    fun getInstance(): YoutubeDL = this

    // The real engine unpacks Python and yt-dlp here; the stand-in has nothing to unpack.
    fun init(appContext: Context) {}

    fun execute(request: YoutubeDLRequest, processId: String? = null, callback: ((Float, Long, String) -> Unit)? = null) {
        val timeoutMs = (request.getOption("--socket-timeout")?.toIntOrNull() ?: 20) * 1000
        val url = if (request.url.startsWith("ytsearch1:")) {
            searchFirstResult(request.url.removePrefix("ytsearch1:"), timeoutMs)
        } else {
            request.url
        }
        val connection = URL(OutsideHosts.url(url)).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("ERROR: Unable to download $url: HTTP Error $code")
            val contentType = connection.contentType ?: ""
            val ext = when {
                contentType.contains("wav") -> "wav"
                contentType.contains("mpeg") -> "mp3"
                contentType.contains("webm") -> "webm"
                else -> "m4a"
            }
            val output = File((request.getOption("-o") ?: "%(id)s.%(ext)s").replace("%(ext)s", ext))
            output.parentFile?.mkdirs()
            // Like yt-dlp, the body is written to "<name>.part" and renamed once complete.
            val part = File(output.path + ".part")
            val total = connection.contentLengthLong
            var written = 0L
            connection.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        written += n
                        if (total > 0) {
                            val percent = written * 100f / total
                            callback?.invoke(percent, 0L, "[download] %5.1f%% of %d bytes".format(percent, total))
                        }
                    }
                }
            }
            if (!part.renameTo(output)) throw IOException("ERROR: Unable to rename file: ${part.path}")
            callback?.invoke(100f, 0L, "[download] 100% of $written bytes")
        } finally {
            connection.disconnect()
        }
    }

    // yt-dlp's "ytsearch1:" takes the first video of the results page.
    private fun searchFirstResult(query: String, timeoutMs: Int): String {
        val page = "https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8")
        val connection = URL(OutsideHosts.url(page)).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            if (connection.responseCode !in 200..299) throw IOException("ERROR: [youtube:search] Unable to download API page: HTTP Error ${connection.responseCode}")
            val html = connection.inputStream.bufferedReader().use { it.readText() }
            val videoId = Regex("\"videoId\":\"([a-zA-Z0-9_-]{11})\"").find(html)?.groupValues?.get(1)
                ?: throw IOException("ERROR: [youtube:search] $query: no results")
            return "https://www.youtube.com/watch?v=$videoId"
        } finally {
            connection.disconnect()
        }
    }
}
