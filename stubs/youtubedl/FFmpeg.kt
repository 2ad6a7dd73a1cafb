// Stand-in for com.yausername.ffmpeg.FFmpeg (youtubedl-android's FFmpeg add-on, Android-only native
// binaries). NativeExtractor only initialises it; the yt-dlp stand-in needs no post-processing.
package com.yausername.ffmpeg

import android.content.Context

object FFmpeg {
    fun getInstance(): FFmpeg = this

    fun init(appContext: Context) {}
}
