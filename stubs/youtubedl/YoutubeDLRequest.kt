// Stand-in for com.yausername.youtubedl_android.YoutubeDLRequest (youtubedl-android): the URL and
// the yt-dlp command-line options of one run, as NativeExtractor builds them and the YoutubeDL
// stand-in reads them.
package com.yausername.youtubedl_android

class YoutubeDLRequest(val url: String) {
    private val options = LinkedHashMap<String, String?>()

    fun addOption(option: String): YoutubeDLRequest {
        options[option] = null
        return this
    }

    fun addOption(option: String, argument: String): YoutubeDLRequest {
        options[option] = argument
        return this
    }

    fun getOption(option: String): String? = options[option]
}
