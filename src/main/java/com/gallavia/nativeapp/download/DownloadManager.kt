/*
 * Keeps one process-wide manager that queues a WorkManager job per track download and mirrors job
 * states into a StateFlow map keyed by track id for the UI to observe. Enqueue and cancel write
 * the map at once for immediate feedback. The collector started in init then rewrites entries
 * whenever WorkManager reports tagged work, so both paths share the same map. Every job carries a
 * global tag, which the collector watches, and a per-track tag, from which the track id is read
 * back. The unique work name "download_<id>" ties enqueue, cancel and delete to the same job.
 */
package com.gallavia.nativeapp.download

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Built only through getInstance, which passes the application context so no Activity is held for
 * the life of the instance.
 */
class DownloadManager private constructor(private val context: Context) {

    private val workManager = WorkManager.getInstance(context)
    /**
     * The collector runs on the main thread, and the scope is never cancelled, so observation
     * lasts as long as the instance.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Estado reactivo para observación de UI
    private val _downloadStates = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    /**
     * Writers never mutate the map in place; each one copies it, edits the copy and assigns it, so
     * the StateFlow sees a new value and emits.
     */
    val downloadStates: StateFlow<Map<String, DownloadState>> = _downloadStates.asStateFlow()

    companion object {
        private const val TAG_PREFIX_TRACK = "track_"
        private const val TAG_GLOBAL_DOWNLOAD = "prism_download"

        @Volatile
        private var INSTANCE: DownloadManager? = null

        fun getInstance(context: Context): DownloadManager {
            // Double-checked locking: the volatile read is the fast path, and the check inside
            // synchronized ensures only one instance is created when threads race.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    init {
        // Observar el estado de trabajos en segundo plano para mantener _downloadStates actualizado
        scope.launch {
            // Each emission carries every work item with the global tag, including finished ones
            // that WorkManager keeps until they are pruned.
            workManager.getWorkInfosByTagFlow(TAG_GLOBAL_DOWNLOAD).collect { workInfos ->
                val currentStates = _downloadStates.value.toMutableMap()
                workInfos.forEach { workInfo ->
                    val trackId = workInfo.tags.find { it.startsWith(TAG_PREFIX_TRACK) }?.removePrefix(TAG_PREFIX_TRACK)
                    if (trackId != null) {
                        when (workInfo.state) {
                            WorkInfo.State.ENQUEUED -> {
                                currentStates[trackId] = DownloadState.Queued(trackId)
                            }
                            WorkInfo.State.RUNNING -> {
                                // Until the worker publishes progress, 15 is shown.
                                val progress = workInfo.progress.getInt(DownloadWorker.KEY_PROGRESS, 15)
                                currentStates[trackId] = DownloadState.Downloading(
                                    trackId = trackId,
                                    progress = progress,
                                    statusText = "Descargando audio y carátula..."
                                )
                            }
                            WorkInfo.State.SUCCEEDED -> {
                                // A missing output path becomes an empty string rather than null.
                                val localPath = workInfo.outputData.getString(DownloadWorker.KEY_FILE_PATH) ?: ""
                                val artworkPath = workInfo.outputData.getString(DownloadWorker.KEY_ARTWORK_PATH)
                                currentStates[trackId] = DownloadState.Completed(
                                    trackId = trackId,
                                    localPath = localPath,
                                    artworkPath = artworkPath
                                )
                            }
                            WorkInfo.State.FAILED -> {
                                val errorMsg = workInfo.outputData.getString(DownloadWorker.KEY_ERROR) ?: "Error al descargar"
                                currentStates[trackId] = DownloadState.Failed(trackId, errorMsg)
                            }
                            // A cancelled job drops the entry entirely, matching what
                            // cancelDownload does locally.
                            WorkInfo.State.CANCELLED -> {
                                currentStates.remove(trackId)
                            }
                            // Work waiting on prerequisites is shown to the UI as queued.
                            WorkInfo.State.BLOCKED -> {
                                currentStates[trackId] = DownloadState.Queued(trackId)
                            }
                        }
                    }
                }
                // One assignment per emission, so observers get a single update for the whole
                // batch of changes.
                _downloadStates.value = currentStates
            }
        }
    }

    /**
     * Inicia la descarga individual de una pista a la cola de WorkManager.
     */
    fun enqueueDownload(track: Track, quality: String? = null) {
        val prismApp = PrismApplication.instance
        // Tracks the repository already reports as downloaded are skipped with no job and no state
        // change.
        if (prismApp.repository.isTrackDownloaded(track.id)) {
            return
        }

        val sharedPrefs = context.getSharedPreferences("prism_settings", Context.MODE_PRIVATE)
        // An explicit quality wins; otherwise the saved setting is used, and "medium" covers a
        // missing or null value.
        val dlQuality = quality ?: sharedPrefs.getString("download_quality", "medium") ?: "medium"

        // The job waits until any network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val inputData = workDataOf(
            DownloadWorker.KEY_TRACK_ID to track.id,
            DownloadWorker.KEY_TITLE to track.title,
            DownloadWorker.KEY_ARTIST to track.artist,
            DownloadWorker.KEY_ALBUM to track.album,
            DownloadWorker.KEY_ARTWORK_URL to track.artworkUrl,
            DownloadWorker.KEY_STREAM_URL to track.streamUrl,
            DownloadWorker.KEY_QUALITY to dlQuality,
            DownloadWorker.KEY_DURATION to track.durationSeconds
        )

        val workRequest = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setConstraints(constraints)
            .setInputData(inputData)
            .addTag(TAG_GLOBAL_DOWNLOAD)
            .addTag("${TAG_PREFIX_TRACK}${track.id}")
            .build()

        // With KEEP, a pending or running job under the same name is left alone and this request
        // is dropped, yet the entry below is still set to Queued.
        workManager.enqueueUniqueWork(
            "download_${track.id}",
            ExistingWorkPolicy.KEEP,
            workRequest
        )

        // Actualizamos estado local inmediatamente a "En Cola"
        val currentStates = _downloadStates.value.toMutableMap()
        currentStates[track.id] = DownloadState.Queued(track.id)
        _downloadStates.value = currentStates
    }

    /**
     * Inicia descargas en cola para una lista completa de pistas.
     */
    fun enqueueBatch(tracks: List<Track>, quality: String = "medium") {
        // quality is always non-null here, defaulting to "medium", so batch downloads never read
        // the saved setting.
        tracks.forEach { track ->
            enqueueDownload(track, quality)
        }
    }

    /**
     * Cancela una descarga en curso o en cola.
     */
    fun cancelDownload(trackId: String) {
        // Cancelling by unique name later surfaces as CANCELLED in the collector, which removes
        // the entry again.
        workManager.cancelUniqueWork("download_$trackId")
        val currentStates = _downloadStates.value.toMutableMap()
        currentStates.remove(trackId)
        _downloadStates.value = currentStates
    }

    /**
     * Cancela la descarga y elimina el archivo sin conexión de la pista.
     */
    suspend fun deleteDownload(trackId: String) {
        // Also clears the track's local state before the offline file is removed. A finished work
        // item cannot be cancelled and still carries the track's tag, so finished work is pruned,
        // or the next emission would bring back its Completed state.
        cancelDownload(trackId)
        // pruneWork deletes all finished work known to WorkManager, not only this track's.
        workManager.pruneWork()
        PrismApplication.instance.repository.removeOfflineFile(trackId)
    }

    /**
     * Devuelve el progreso de una descarga (0-100), o null si no está en cola, en curso ni completada.
     */
    fun getProgress(trackId: String): Int? {
        // Queued reports 5 and Completed reports 100; Failed and absent tracks give null.
        return when (val state = _downloadStates.value[trackId]) {
            is DownloadState.Downloading -> state.progress
            is DownloadState.Completed -> 100
            is DownloadState.Queued -> 5
            else -> null
        }
    }

    /**
     * Verifica si una pista está en cola o siendo descargada actualmente.
     */
    fun isDownloading(trackId: String): Boolean {
        val state = _downloadStates.value[trackId]
        // Completed and Failed both count as not downloading.
        return state is DownloadState.Queued || state is DownloadState.Downloading
    }
}
