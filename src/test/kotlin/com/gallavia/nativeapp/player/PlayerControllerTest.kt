/*
 * Drives PlayerController against a real PrismPlaybackService bound by bindPlaybackService, with
 * streams and searches served by StubServers. The tests cover playing a queue, pausing, skipping,
 * counting plays, shuffle and repeat, both sleep timers, and resolving a song with no stream URL.
 * setUp clears PlayerController's private controller field before binding and init, because the
 * object would otherwise keep a controller from an earlier test's service. The checks read both
 * PlayerController's flows and the session's player, so they confirm each action reaches the
 * service. waitUntil advances the main looper in 10 ms steps, with a 20-second limit.
 */
package com.gallavia.nativeapp.player

import android.os.Looper
import androidx.media3.common.Player
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.bindPlaybackService
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.service.PrismPlaybackService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import prism.stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private val app get() = PrismApplication.instance
    private lateinit var serviceController: ServiceController<PrismPlaybackService>
    private val service get() = serviceController.get()
    /**
     * The single session's player; single() fails if the service holds no session or several.
     */
    private val player get() = service.sessions.single().player

    /**
     * The stream URL sits under StubServers.base(). withStream = false leaves it empty, so
     * playback must find a source by search.
     */
    private fun song(n: Int, title: String, seconds: Long, withStream: Boolean = true) = Track(
        id = "song$n", title = title, artist = "Mira Solen", album = "Paper Moons", durationSeconds = seconds,
        streamUrl = if (withStream) "${StubServers.base()}/cdnt-preview.dzcdn.net/api/1/1/song$n.wav" else ""
    )

    /** A downloaded song's file: a 16-bit mono WAV tone of the given length. */
    private fun writeDownload(trackId: String, seconds: Int) {
        // At 4,000 samples per second and two bytes each, 600 seconds gives 2,400,000 samples and
        // 4,800,000 data bytes after the 44-byte header.
        val rate = 4000
        val samples = rate * seconds
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF header for PCM: the RIFF size is 36 plus the data bytes, and the fmt chunk is 16
        // bytes. Then come format 1, one channel, the sample rate, a byte rate of rate × 2, a
        // block align of 2 and 16 bits per sample.
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // A sine stepping 0.2 radians per sample with amplitude 8000, well inside the 16-bit
        // range.
        for (i in 0 until samples) b.putShort((Math.sin(i * 0.2) * 8000).toInt().toShort())
        File(app.filesDir, "prism_music").mkdirs()
        // Written where downloads are stored, prism_music/<id>.prism, so the player should choose
        // this file over the stream.
        File(app.filesDir, "prism_music/$trackId.prism").writeBytes(b.array())
    }

    @Before
    fun setUp() {
        StubServers.point()
        StubServers.reset()
        // PlayerController is an object: forget the controller of an earlier test's service.
        PlayerController::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(PlayerController, null)
        // The host's part: create the service and hand its binder to the bind of the session intent.
        serviceController = bindPlaybackService(app)
        // init runs after the binding exists, so its connection reaches this test's service.
        PlayerController.init(app)
    }

    @After
    fun tearDown() {
        // Destroying the service lets the next test's setUp bind a new one.
        serviceController.destroy()
    }

    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    @Test
    fun playsAQueueAndTheFlowsFollowEachAction() {
        val queue = listOf(song(10, "Paper Moons", 193), song(11, "Golden Hour", 201), song(12, "Blue Umbrella", 185))
        // Saved first, so song11 has a row whose playCount can be read later.
        runBlocking { app.repository.saveTrack(queue[1]) }
        // The file lasts 600 seconds, while the track says 201 and the preview lasts about 3
        // seconds. A duration of 600,000 ms therefore proves the local file is playing.
        writeDownload("song11", 600)

        PlayerController.playTrack(queue[1], queue)
        waitUntil("playing") { PlayerController.isPlaying.value }
        assertEquals("song11", PlayerController.currentTrack.value?.id)
        assertEquals(queue.map { it.id }, PlayerController.queue.value.map { it.id })
        // The downloaded file plays: its 10 minutes, not the 3 s preview, and no request for the stream.
        waitUntil("duration") { PlayerController.duration.value == 600_000L }
        assertFalse(StubServers.requests().any { it.contains("song11.wav") })

        // Paused, next and previous move through the queue without the songs running on.
        PlayerController.togglePlayPause()
        // Both the flow and the player must show the pause, so the flow is not trusted alone.
        waitUntil("paused") { !PlayerController.isPlaying.value && !player.playWhenReady }
        PlayerController.skipNext()
        waitUntil("next") { PlayerController.currentTrack.value?.id == "song12" }
        PlayerController.skipPrevious()
        waitUntil("previous") { PlayerController.currentTrack.value?.id == "song11" }
        PlayerController.togglePlayPause()
        waitUntil("resumed") { PlayerController.isPlaying.value }

        // A play is recorded once the song has played 30 s.
        PlayerController.seekTo(29_500)
        // Seeking to 29.5 seconds and playing on past 30 seconds should record one play. Each poll
        // reads the row again, and a missing row counts as 0.
        waitUntil("play count") { (runBlocking { app.repository.trackDao.getTrackById("song11")?.playCount } ?: 0) >= 1 }

        // The toggles return the new state: shuffle turns on, and the first repeat toggle goes to
        // REPEAT_MODE_ALL.
        assertTrue(PlayerController.toggleShuffle())
        assertEquals(Player.REPEAT_MODE_ALL, PlayerController.toggleRepeat())
        waitUntil("shuffle and repeat on the player") { player.shuffleModeEnabled && player.repeatMode == Player.REPEAT_MODE_ALL }
        assertTrue(PlayerController.shuffleEnabled.value)
        assertEquals(Player.REPEAT_MODE_ALL, PlayerController.repeatMode.value)
    }

    @Test
    fun untilTrackEndTimerPausesOnTheNextSongAndShowsIt() {
        val queue = listOf(song(10, "Paper Moons", 193), song(11, "Golden Hour", 201))
        PlayerController.playTrack(queue[0], queue)
        // The flow may still say playing from an earlier test: wait for the service's player.
        waitUntil("playing") { service.sessions.isNotEmpty() && player.isPlaying }
        // The timer is set and then the track changes, so the pause lands with song11 loaded. Both
        // the player and the flow must show song11.
        PlayerController.setSleepTimerUntilTrackEnd()
        PlayerController.skipNext()
        waitUntil("paused") { !player.playWhenReady && !PlayerController.isPlaying.value }
        assertEquals("song11", player.currentMediaItem?.mediaId)
        assertEquals("song11", PlayerController.currentTrack.value?.id)
    }

    @Test
    fun songWithoutStreamIsResolvedBySearchAndSleepTimerPauses() {
        // No queue is passed, so the queue holds this one song.
        PlayerController.playTrack(song(13, "Satellite Hearts", 208, withStream = false))
        waitUntil("resolved and playing") { PlayerController.currentTrack.value!!.streamUrl.isNotBlank() && player.isPlaying }
        assertTrue(PlayerController.isPlaying.value)
        // The resolved song is kept in the library, not made a favourite.
        assertFalse(runBlocking { app.repository.trackDao.getTrackById("song13") }!!.isFavorite)

        PlayerController.toggleRepeat()
        // The first toggle gave ALL and this one gives ONE, so the short song repeats until the
        // timer stops it.
        PlayerController.toggleRepeat() // one: the 3 s song keeps playing
        waitUntil("repeat one") { player.repeatMode == Player.REPEAT_MODE_ONE }
        // The checks below bound the timer: still playing after 50 seconds, paused after 61. That
        // fits an argument read as one minute.
        PlayerController.setSleepTimer(1)
        // idleFor moves Robolectric's clock forward, so no real time is spent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        assertTrue(player.playWhenReady)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        waitUntil("sleep timer pause") { !PlayerController.isPlaying.value }
        assertFalse(player.playWhenReady)
    }
}
