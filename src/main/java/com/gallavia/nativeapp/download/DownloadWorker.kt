/*
 * Downloads one track's audio and cover art as a background job, reporting progress both as job
 * progress data and as a notification. doWork reads the input keys, registers the notification
 * channel and tries to run in the foreground. It then saves the cover under app storage, starts a
 * lyrics fetch that runs on its own, and runs NativeExtractor.executeDownload with a progress
 * callback. It checks the resulting file, records the track in the app repository, and replaces
 * the progress notification with a completion notification. The same trackId is used in every
 * progress and output payload.
 */
package com.gallavia.nativeapp.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.network.LyricsApiService
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * The first group of keys is read from input data. KEY_PROGRESS, KEY_FILE_PATH,
     * KEY_ARTWORK_PATH and KEY_ERROR are written to progress or result data. KEY_TRACK_ID appears
     * on both sides, so observers can tell which track an update belongs to.
     */
    companion object {
        private const val TAG = "DownloadWorker"
        const val CHANNEL_ID = "prism_downloads_channel"
        const val KEY_TRACK_ID = "track_id"
        const val KEY_TITLE = "title"
        const val KEY_ARTIST = "artist"
        const val KEY_ALBUM = "album"
        const val KEY_QUALITY = "quality"
        const val KEY_DURATION = "duration"
        const val KEY_STREAM_URL = "stream_url"
        const val KEY_ARTWORK_URL = "artwork_url"

        const val KEY_PROGRESS = "progress"
        const val KEY_FILE_PATH = "file_path"
        const val KEY_ARTWORK_PATH = "artwork_path"
        const val KEY_ERROR = "error"
    }

    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override suspend fun doWork(): Result {
        // Only a missing track id ends the job, and it does so before any notification is shown;
        // every other field falls back to a default, with duration 0 when absent.
        val trackId = inputData.getString(KEY_TRACK_ID) ?: return Result.failure()
        val title = inputData.getString(KEY_TITLE) ?: "Canción"
        val artist = inputData.getString(KEY_ARTIST) ?: ""
        val album = inputData.getString(KEY_ALBUM) ?: ""
        val artworkUrl = inputData.getString(KEY_ARTWORK_URL) ?: ""
        val qualityMode = inputData.getString(KEY_QUALITY) ?: "medium"
        val streamUrl = inputData.getString(KEY_STREAM_URL) ?: ""
        val duration = inputData.getLong(KEY_DURATION, 0L)

        // A given trackId always hashes to the same id, so a retried download reuses its own
        // progress notification.
        val notificationId = trackId.hashCode()

        // Setup notification channel
        createNotificationChannel()

        // Try setting foreground service notification
        try {
            // The notification starts at 10 percent, below the 15 that progress data starts at.
            val info = createForegroundInfo(notificationId, title, artist, 10)
            setForeground(info)
        } catch (e: Exception) {
            // If promotion to the foreground fails, the job simply continues as ordinary
            // background work.
            Log.w(TAG, "Could not set foreground info for worker: ${e.message}")
        }

        // 1. Download Artwork Cover into local app-private cache
        val artworkCacheDir = File(context.filesDir, "prism_covers")
        // The mkdirs result is ignored; it does nothing when the folder already exists.
        artworkCacheDir.mkdirs()
        // The cover is named by track id, so a later download of the same track overwrites it.
        val artworkFile = File(artworkCacheDir, "${trackId}.jpg")
        val coverDownloaded = if (artworkUrl.isNotBlank()) {
            NativeExtractor.downloadArtwork(artworkUrl, artworkFile)
        } else {
            false
        }
        // A previously cached cover is reused even when no new one was downloaded
        val artworkPath = if (coverDownloaded || artworkFile.exists()) artworkFile.absolutePath else null

        // 1.5 Proactively fetch synchronized lyrics and save them to local storage
        CoroutineScope(Dispatchers.IO).launch {
            // This coroutine is not tied to the worker and doWork never waits for it, so lyrics
            // may be saved after the result is returned. Any exception is only logged.
            try {
                val fetchedLyrics = LyricsApiService.fetchLyrics(title, artist, album, duration)
                fetchedLyrics?.let { lyrics ->
                    if (!lyrics.isInstrumental) {
                        // Synced LRC text is preferred; plain lyrics are used only when it is
                        // blank, and instrumental tracks save nothing.
                        val rawContent = lyrics.rawLrc.ifBlank { lyrics.plainLyrics }
                        if (rawContent.isNotBlank()) {
                            PrismApplication.instance.lyricsRepository.saveLyricsToFile(trackId, rawContent)
                            Log.d(TAG, "Lyrics saved offline alongside .prism for $trackId")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Async lyrics fetch skipped: ${e.message}")
            }
        }

        // 2. Perform actual .prism file download
        setProgress(Data.Builder().putInt(KEY_PROGRESS, 15).putString(KEY_TRACK_ID, trackId).build())

        // This starts at 15 to match the setProgress call above, so the callback forwards only
        // real increases.
        var lastEmittedProgress = 15
        // Returns the audio file or null; the callback's second argument is ignored.
        val audioFile = NativeExtractor.executeDownload(
            context = context,
            trackId = trackId,
            title = title,
            artist = artist,
            streamUrl = streamUrl,
            quality = qualityMode,
            expectedDurationSec = duration
        ) { progressVal, _ ->
            val p = progressVal.toInt().coerceIn(15, 95)
            // Values are clamped to 15..95 and sent only when strictly higher. For example, raw 3,
            // 40, 38, 100 gives 15 (dropped, not above 15), 40 (sent), 38 (dropped) and 95 (sent).
            if (p > lastEmittedProgress) {
                lastEmittedProgress = p
                try {
                    val workData = Data.Builder().putInt(KEY_PROGRESS, p).putString(KEY_TRACK_ID, trackId).build()
                    // The async variant is fired without waiting for it to complete.
                    setProgressAsync(workData)
                    
                    // Post updated progress to notification
                    val updatedNotification = buildNotification(title, artist, p)
                    notificationManager.notify(notificationId, updatedNotification)
                } catch (e: Exception) {
                    // Progress updates are best-effort
                }
            }
        }

        // Anything under 20000 bytes is treated as a failed download, just like a null or missing
        // file.
        if (audioFile == null || !audioFile.exists() || audioFile.length() < 20000L) {
            Log.e(TAG, "Audio file for $trackId was null or invalid")
            notificationManager.cancel(notificationId)
            // A Toast must be shown on the main thread, so it is posted to the main looper from
            // the worker's thread.
            Handler(Looper.getMainLooper()).post {
                val failMsg = if (AppLocaleManager.isSpanish()) "Error al descargar: " else "Download failed: "
                Toast.makeText(context, "$failMsg$title", Toast.LENGTH_SHORT).show()
            }
            // The failure data carries a fixed message under KEY_ERROR.
            return Result.failure(
                Data.Builder().putString(KEY_ERROR, "No se pudo descargar el archivo de audio").build()
            )
        }

        val filePath = audioFile.absolutePath

        // 3. Update Room Database to reflect downloading success
        try {
            // A repository error is only logged; the job still reports success and the file stays
            // on disk.
            val repo = PrismApplication.instance.repository
            repo.saveDownloadedTrack(
                trackId = trackId,
                title = title,
                artist = artist,
                duration = duration,
                filePath = filePath,
                artworkLocalPath = artworkPath,
                remoteArtworkUrl = artworkUrl.ifBlank { null }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed updating Room database for downloaded track: ${e.message}", e)
        }

        // Notification Complete/Cancel
        notificationManager.cancel(notificationId)
        // The completion notice uses id + 1, separate from the progress notification id that was
        // just cancelled.
        showCompletedNotification(notificationId + 1, title, artist)

        // A missing cover is reported as an empty string rather than being left out.
        return Result.success(
            Data.Builder()
                .putString(KEY_TRACK_ID, trackId)
                .putString(KEY_FILE_PATH, filePath)
                .putString(KEY_ARTWORK_PATH, artworkPath ?: "")
                .build()
        )
    }

    /**
     * On Android Q and later, the foreground service is given the data-sync type.
     */
    private fun createForegroundInfo(notificationId: Int, title: String, artist: String, progress: Int): ForegroundInfo {
        val notification = buildNotification(title, artist, progress)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    /**
     * This is a determinate bar out of 100. Ongoing with alert-once, so repeated notify calls
     * update it silently and it cannot be swiped away.
     */
    private fun buildNotification(title: String, artist: String, progress: Int): android.app.Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Descargando: $title")
            .setContentText(if (artist.isBlank()) "Prism Media" else artist)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Auto-cancel dismisses this notice when it is tapped.
     */
    private fun showCompletedNotification(notificationId: Int, title: String, artist: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Descarga completada")
            .setContentText(if (artist.isBlank()) title else "$title - $artist")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * This runs on every job; registering an existing channel id again does not create a second
     * channel.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Descargas de Prism",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Progreso de descarga de canciones y carátulas offline"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }
}
