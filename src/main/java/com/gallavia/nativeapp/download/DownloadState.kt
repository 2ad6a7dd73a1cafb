package com.gallavia.nativeapp.download

/**
 * The state of one track's download, as DownloadManager builds it from its WorkManager work and
 * the UI reads it.
 */
sealed class DownloadState {
    data class Queued(val trackId: String) : DownloadState()

    data class Downloading(
        val trackId: String,
        val progress: Int,
        val statusText: String
    ) : DownloadState()

    data class Completed(
        val trackId: String,
        val localPath: String,
        val artworkPath: String?
    ) : DownloadState()

    data class Failed(val trackId: String, val message: String) : DownloadState()
}
