/*
 * Drives audio playback through a Media3 MediaController bound to PrismPlaybackService, and
 * mirrors the player's state into StateFlows for the UI. init builds the controller
 * asynchronously. A playTrack call made before the connection completes is parked in pendingPlay
 * and replayed once the listener is attached. playTrack prefers a downloaded .prism file over a
 * stream, resolves a blank stream URL by searching in the background and calling itself again,
 * then loads the whole queue into the player. While playback runs, a 250 ms polling job updates
 * the position and records one listen per track once 30 s is reached; sleep timers pause either
 * after a delay or at the next item transition.
 */
package com.gallavia.nativeapp.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.network.MusicApiService
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.service.PrismPlaybackService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Contrôleur global de lecture audio connecté au PrismPlaybackService.
 * Expose les flux d'états (lecture, position, durée, file) et les commandes (play, pause, next, prev).
 */
object PlayerController {
    /**
     * Stays null until the async future completes. Every command checks it, so commands issued
     * before connection do nothing.
     */
    private var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null

    // État global exposé via des StateFlows
    private val _currentTrack = MutableStateFlow<Track?>(null)
    val currentTrack: StateFlow<Track?> = _currentTrack.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    private val _queue = MutableStateFlow<List<Track>>(emptyList())
    val queue: StateFlow<List<Track>> = _queue.asStateFlow()

    private val _shuffleEnabled = MutableStateFlow(false)
    val shuffleEnabled: StateFlow<Boolean> = _shuffleEnabled.asStateFlow()

    private val _repeatMode = MutableStateFlow(Player.REPEAT_MODE_OFF)
    val repeatMode: StateFlow<Int> = _repeatMode.asStateFlow()

    /**
     * Holds at most one deferred request, so a later call made before connection replaces an
     * earlier one.
     */
    private var pendingPlay: Pair<Track, List<Track>>? = null
    private var progressJob: Job? = null
    private var sleepTimerJob: Job? = null
    private var sleepTimerUntilTrackEnd = false

    /**
     * Uses the main dispatcher so that polling, timers and flow updates run on the main thread,
     * where the controller is called.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Initialise le contrôleur et se connecte au PrismPlaybackService.
     */
    fun init(context: Context) {
        // Returns early once connected. The application context is used so the controller does not
        // hold on to an Activity.
        if (controller != null) return
        val sessionToken = SessionToken(context.applicationContext, ComponentName(context.applicationContext, PrismPlaybackService::class.java))
        val controllerFuture = MediaController.Builder(context.applicationContext, sessionToken).buildAsync()
        this.controllerFuture = controllerFuture
        
        // directExecutor runs the callback inline on the thread that completes the future. get()
        // therefore returns without blocking, because the future is already done.
        controllerFuture.addListener({
            try {
                controller = controllerFuture.get()
                setupPlayerListener()
                
                // Si une lecture était en attente avant que le contrôleur soit prêt
                pendingPlay?.let { (track, queue) ->
                    pendingPlay = null
                    // Replays the request through the normal path, now that the controller is set,
                    // including stream resolution and queue building.
                    playTrack(track, queue) 
                }
            } catch (e: Exception) {
                // If the connection fails, controller stays null and any pendingPlay is left in
                // place.
                e.printStackTrace()
            }
        }, MoreExecutors.directExecutor())
    }

    private fun setupPlayerListener() {
        controller?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                _isPlaying.value = playing
                if (playing) {
                    startProgressTracking()
                } else {
                    stopProgressTracking()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // The player reports a negative duration while it is unknown; the coercion
                    // keeps the flow at 0 instead.
                    _duration.value = controller?.duration?.coerceAtLeast(0L) ?: 0L
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // The "until track end" timer fires on the next item transition. It pauses
                // playback; currentTrack, duration and the play-count flag still follow the new item.
                if (sleepTimerUntilTrackEnd) {
                    sleepTimerUntilTrackEnd = false
                    controller?.pause()
                }
                
                // Reset so that the new item can earn its own listen after 30 s of its own
                // position.
                hasRecordedPlayForCurrentTrack = false
                // Mettre à jour le currentTrack correspondant
                mediaItem?.mediaId?.let { mediaId ->
                    _queue.value.find { it.id == mediaId }?.let {
                        // If the item's id is not in the exposed queue, currentTrack keeps its
                        // previous value.
                        _currentTrack.value = it
                    }
                }
                // The duration may still be unknown right after a transition. The STATE_READY
                // handler and the polling loop fill it in later.
                _duration.value = controller?.duration?.coerceAtLeast(0L) ?: 0L
                _currentPosition.value = 0L
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                _shuffleEnabled.value = shuffleModeEnabled
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                _repeatMode.value = repeatMode
            }
        })

        // Initialiser l'état courant
        controller?.let { mc ->
            _isPlaying.value = mc.isPlaying
            // Seeds the flows with state that existed before the listener was attached, for
            // example a service that was already playing.
            _shuffleEnabled.value = mc.shuffleModeEnabled
            _repeatMode.value = mc.repeatMode
        }
    }
    
    private var hasRecordedPlayForCurrentTrack = false

    private fun startProgressTracking() {
        // Cancels any previous loop, so at most one poller runs at a time.
        stopProgressTracking()
        progressJob = scope.launch {
            while (isActive) {
                controller?.let { mc ->
                    val pos = mc.currentPosition.coerceAtLeast(0L)
                    val dur = mc.duration.coerceAtLeast(0L)
                    
                    _currentPosition.value = pos
                    // Only a positive duration overwrites the flow, so an unknown duration does
                    // not reset the progress bar to zero.
                    if (dur > 0) {
                        _duration.value = dur
                    }
                    
                    // Compter l'écoute après 30 secondes
                    if (pos >= 30000L && !hasRecordedPlayForCurrentTrack) {
                        // The flag is set before the insert is launched, so the tick 250 ms later
                        // does not record a second listen. A failed insert is not retried.
                        hasRecordedPlayForCurrentTrack = true
                        _currentTrack.value?.let { track ->
                            scope.launch(Dispatchers.IO) {
                                try {
                                    PrismApplication.instance.repository.recordTrackPlay(track)
                                } catch (e: Exception) {
                                    // Ignorer si l'insertion en DB échoue (hors ligne), etc.
                                }
                            }
                        }
                    }
                }
                delay(250L) // Mise à jour fluide de la barre de progression
            }
        }
    }

    private fun stopProgressTracking() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Joue un morceau spécifique. Si une queue est fournie, la lecture s'enchaîne sur la queue.
     */
    fun playTrack(track: Track, newQueue: List<Track> = emptyList()) {
        // Mettre à jour filePath et isDownloaded si le fichier .prism existe
        val localFilesDir = PrismApplication.instance.filesDir
        val musicDir = File(localFilesDir, "prism_music")
        val prismFileCheck = File(musicDir, "${track.id}.prism")
        // Files of 20000 bytes or fewer are not treated as downloads. For example, a 15000-byte
        // .prism file leaves the track unchanged.
        val effectiveTrack = if (prismFileCheck.exists() && prismFileCheck.length() > 20000L) {
            track.copy(filePath = prismFileCheck.absolutePath, isDownloaded = true)
        } else {
            track
        }

        // Set before the controller check, so the UI shows the chosen track even while the
        // connection is pending.
        _currentTrack.value = effectiveTrack
        hasRecordedPlayForCurrentTrack = false
        
        if (controller == null) {
            // Parked until init's listener replays it.
            pendingPlay = effectiveTrack to newQueue
            return
        }

        val hasLocalFile = effectiveTrack.filePath?.let { path ->
            val file = File(path)
            file.exists() && file.length() > 20000L
        } ?: false

        // Example: a track with a blank streamUrl and no file triggers a search for "title
        // artist". The first result with a non-blank URL supplies the URL and duration, and the
        // re-entry then passes this check. If nothing is found or the search throws, nothing is
        // played, but currentTrack still shows the track.
        if (effectiveTrack.streamUrl.isBlank() && !hasLocalFile) {
            // L'URL de stream est vide et pas de fichier local. On lance une résolution de stream en arrière-plan.
            // Until it plays, the position of the item still in the player counts no listen for it.
            hasRecordedPlayForCurrentTrack = true
            scope.launch(Dispatchers.IO) {
                try {
                    val searchResults = MusicApiService.search("${effectiveTrack.title} ${effectiveTrack.artist}")
                    val resolved = searchResults.find { it.streamUrl.isNotBlank() }
                    if (resolved != null) {
                        val updatedTrack = effectiveTrack.copy(streamUrl = resolved.streamUrl, durationSeconds = resolved.durationSeconds)
                        // Mettre à jour la base de données pour que l'état soit persistant
                        try {
                            PrismApplication.instance.repository.saveTrack(updatedTrack)
                        } catch (e: Exception) {
                            // Ignorer silencieusement
                        }
                        // On rejoue la piste mise à jour
                        withContext(Dispatchers.Main) {
                            // Swaps the resolved track into the supplied queue by id. With no
                            // supplied queue, the replay uses a one-item queue instead of the
                            // current one.
                            val actualQueue = if (newQueue.isNotEmpty()) {
                                newQueue.map { if (it.id == effectiveTrack.id) updatedTrack else it }
                            } else {
                                listOf(updatedTrack)
                            }
                            playTrack(updatedTrack, actualQueue)
                        }
                    }
                } catch (e: Exception) {
                    // ignore on fail
                }
            }
            return
        }

        // Construire la queue
        val actualQueue = if (newQueue.isNotEmpty()) {
            newQueue.map { t ->
                // Vérifier s'ils sont téléchargés
                val prismFile = File(musicDir, "${t.id}.prism")
                if (prismFile.exists() && prismFile.length() > 20000L) {
                    t.copy(filePath = prismFile.absolutePath, isDownloaded = true)
                } else {
                    t
                }
            }
        } else {
            val currentQueue = _queue.value
            if (currentQueue.any { it.id == effectiveTrack.id }) currentQueue else listOf(effectiveTrack)
        }
        
        _queue.value = actualQueue

        // Convertir en MediaItems
        val mediaItems = actualQueue.map { track ->
            val playUri = resolveTrackUri(track)
            val artworkUri = resolveArtworkUri(track)
            
            // Si c'est un fichier local avec le format prism, on force le type MIME audio/mp4
            val isPrismFile = playUri.path?.endsWith(".prism") == true || playUri.path?.contains("prism_music") == true
            
            val metadata = MediaMetadata.Builder()
                .setTitle(track.title)
                .setArtist(track.artist)
                .setAlbumTitle(track.album)
                .setArtworkUri(artworkUri)
                .build()
                
            val builder = MediaItem.Builder()
                .setMediaId(track.id)
                .setUri(playUri)
                
            if (isPrismFile) {
                builder.setMimeType(MimeTypes.AUDIO_MP4)
            }
            
            builder.setMediaMetadata(metadata).build()
        }

        // Falls back to index 0 when the track is missing from the queue. Playback then starts at
        // the first item, and the transition callback replaces currentTrack with it.
        val startIndex = actualQueue.indexOfFirst { it.id == effectiveTrack.id }.coerceAtLeast(0)
        
        controller?.apply {
            // Replaces the whole playlist and starts the chosen item at position 0.
            setMediaItems(mediaItems, startIndex, 0L)
            prepare()
            play()
        }
    }

    /**
     * Tries the .prism cache first, then filePath, then the stream URL, applying the same
     * 20000-byte threshold to both files. It returns Uri.EMPTY when none is available.
     */
    private fun resolveTrackUri(track: Track): Uri {
        // 1. Cache .prism local
        val localFilesDir = PrismApplication.instance.filesDir
        val musicDir = File(localFilesDir, "prism_music")
        val prismFile = File(musicDir, "${track.id}.prism")
        if (prismFile.exists() && prismFile.length() > 20000L) {
            return Uri.fromFile(prismFile)
        }

        // 2. Fichier local filePath (s'il existe physiquement)
        track.filePath?.let {
            val f = File(it)
            if (f.exists() && f.length() > 20000L) {
                return Uri.fromFile(f)
            }
        }

        // 3. Streaming depuis l'URL
        if (track.streamUrl.isNotBlank()) {
            return Uri.parse(track.streamUrl)
        }

        return Uri.EMPTY
    }

    /**
     * Local artwork is used only if the file exists; a null or blank URL yields no artwork.
     */
    private fun resolveArtworkUri(track: Track): Uri? {
        track.localArtworkPath?.let {
            val f = File(it)
            if (f.exists()) return Uri.fromFile(f)
        }
        if (!track.artworkUrl.isNullOrBlank()) {
            return Uri.parse(track.artworkUrl)
        }
        return null
    }

    fun togglePlayPause() {
        controller?.let {
            if (it.isPlaying) {
                it.pause()
            } else {
                it.play()
            }
        }
    }

    fun skipNext() {
        controller?.let {
            // At the end of the player's list, a non-empty queue wraps back to index 0 and resumes
            // playback.
            if (it.hasNextMediaItem()) {
                it.seekToNextMediaItem()
            } else if (_queue.value.isNotEmpty()) {
                // Boucle au début de la queue
                it.seekTo(0, 0L)
                it.play()
            }
        }
    }

    fun skipPrevious() {
        controller?.let {
            // More than 3 s into a track restarts it; otherwise playback moves to the previous
            // item. At 2.5 s on the first item, nothing happens.
            if (it.currentPosition > 3000L) {
                it.seekTo(0L)
            } else if (it.hasPreviousMediaItem()) {
                it.seekToPreviousMediaItem()
            }
        }
    }

    fun seekTo(positionMs: Long) {
        // Negative positions are clamped to 0.
        controller?.seekTo(positionMs.coerceAtLeast(0L))
    }

    fun toggleShuffle(): Boolean {
        val mc = controller ?: return false
        // Reads the current mode from the controller rather than the flow. The flow is set
        // immediately instead of waiting for the listener callback, which sets the same value.
        val newShuffle = !mc.shuffleModeEnabled
        mc.shuffleModeEnabled = newShuffle
        _shuffleEnabled.value = newShuffle
        return newShuffle
    }

    fun toggleRepeat(): Int {
        val mc = controller ?: return Player.REPEAT_MODE_OFF
        // Cycles OFF → ALL → ONE → OFF; any other value returns to OFF.
        val newMode = when (mc.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        mc.repeatMode = newMode
        _repeatMode.value = newMode
        return newMode
    }

    // Sleep Timer
    fun setSleepTimer(minutes: Int) {
        cancelSleepTimer()
        sleepTimerUntilTrackEnd = false
        if (minutes <= 0) return
        sleepTimerJob = scope.launch {
            // Example: 15 minutes gives 15 × 60 × 1000 = 900000 ms. When it elapses, playback is
            // paused, not stopped.
            delay(minutes * 60 * 1000L)
            controller?.pause()
        }
    }

    fun setSleepTimerUntilTrackEnd() {
        cancelSleepTimer()
        // Cancels any timed timer. The flag is consumed by onMediaItemTransition, which pauses at
        // the next transition, including one caused by skipNext.
        sleepTimerUntilTrackEnd = true
    }

    fun cancelSleepTimer() {
        sleepTimerUntilTrackEnd = false
        sleepTimerJob?.cancel()
        sleepTimerJob = null
    }

    // Queue reordering (the queue sheet's move up / move down)
    fun moveQueueItem(from: Int, to: Int) {
        // Does nothing before connection. The player and the exposed list are moved the same way:
        // [A, B, C] with from 0 and to 2 becomes [B, C, A].
        val mc = controller ?: return
        if (to !in _queue.value.indices) return
        mc.moveMediaItem(from, to)
        _queue.value = _queue.value.toMutableList().apply { add(to, removeAt(from)) }
    }
}
