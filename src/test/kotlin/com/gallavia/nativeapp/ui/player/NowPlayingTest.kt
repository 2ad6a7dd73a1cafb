/*
 * Drives the now-playing screens of MainActivity under Robolectric while a real playback service
 * plays short WAV files written into the app's music folder. The AppUnderTest rule runs at order
 * 0, before the compose rule launches the activity. Each test calls play to start a queue and wait
 * until the player reports playback, then may call expand to open the full player, and then acts
 * through content descriptions and text. State is checked by reading PlayerController's flows and
 * the latest toast. Waits pump the main looper while letting real time pass, so the player's
 * background threads keep moving.
 */
package com.gallavia.nativeapp.ui.player

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.media3.common.Player
import com.gallavia.nativeapp.MainActivity
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.home.AppUnderTest
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The now-playing UI (issue 17) through MainActivity's composition, the playback service started as the host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, so the full player's parts are where they are drawn
class NowPlayingTest {
    /**
     * Getters rather than stored values, so each use reads the current application instance and
     * the strings of the language in force at that moment.
     */
    private val app get() = PrismApplication.instance
    private val strings get() = AppLocaleManager.strings.value

    /**
     * Order 0 makes the host rule set up before the compose rule at order 1 starts MainActivity.
     */
    @get:Rule(order = 0)
    val host = AppUnderTest()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** A catalog song of the stand-ins, downloaded as a 60 s WAV so it plays long enough to act on. */
    private fun song(n: Int, title: String, artist: String, album: String, seconds: Long): Track {
        // The WAV is built by hand: 16-bit mono PCM at 8000 Hz for 60 s gives 480 000 samples and
        // 960 000 data bytes after the 44-byte header.
        val rate = 8000
        val samples = rate * 60
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF size is 36 plus the data size. The fmt chunk is 16 bytes: format 1 (PCM), 1
        // channel, the rate, a byte rate of rate × 2, a block align of 2 and 16 bits per sample.
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // This is a sine stepping 0.2 radians per sample, about 255 Hz at 8000 Hz, with amplitude
        // 8000 so it stays inside the 16-bit range.
        for (i in 0 until samples) b.putShort((Math.sin(i * 0.2) * 8000).toInt().toShort())
        File(app.filesDir, "prism_music").mkdirs()
        File(app.filesDir, "prism_music/song$n.prism").writeBytes(b.array())
        // The durationSeconds passed here is only the catalog figure; the file written above
        // always lasts 60 s, and the tests' seek windows rely on that length.
        return Track(id = "song$n", title = title, artist = artist, album = album, durationSeconds = seconds)
    }

    /**
     * Building this list calls song, so the three files are written each time JUnit makes a test
     * instance.
     */
    private val paperMoons = listOf(
        song(10, "Paper Moons", "Mira Solen", "Paper Moons", 193),
        song(11, "Golden Hour", "Mira Solen", "Paper Moons", 201),
        song(12, "Blue Umbrella", "Mira Solen", "Paper Moons", 185),
    )

    /**
     * The deadline is 20 s of wall-clock time. Each pass moves the main looper 10 ms of virtual
     * time and then sleeps 5 ms of real time, so threads off the main looper can progress.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }

    /**
     * This uses a substring match, so text inside a longer label also counts as shown.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun play(queue: List<Track>, index: Int) {
        // The private controller field is read by reflection; it stays null until the playback
        // service binding completes, and playTrack needs it.
        waitFor("controller") { PlayerController::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(PlayerController) != null }
        // Repeat one: under Robolectric a song can end sooner than the clock says; the song stays until skipped.
        compose.runOnUiThread { PlayerController.playTrack(queue[index], queue); PlayerController.toggleRepeat(); PlayerController.toggleRepeat() }
        // Requiring a duration over 50 000 ms waits until the 60 s media is loaded and reports its
        // length, not just until isPlaying turns true.
        waitFor("playing") { PlayerController.isPlaying.value && PlayerController.duration.value > 50_000 }
    }

    private fun expand() {
        // The mini player is drawn after the tab screen, which may list the same song.
        compose.onAllNodesWithText(PlayerController.currentTrack.value!!.title).onLast().performClick()
        // The full player is taken as open once a node described as "Cerrar" exists.
        waitFor("full player") { compose.onAllNodesWithContentDescription("Cerrar").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun miniPlayerShowsTheSongAndTogglesPlayPauseAndNext() {
        // The private _currentTrack flow is cleared by reflection so the test starts with no mini
        // player. The next assertion checks that its "Siguiente" button is absent.
        @Suppress("UNCHECKED_CAST") // nothing playing: PlayerController is an object that outlives a test
        (PlayerController::class.java.getDeclaredField("_currentTrack").apply { isAccessible = true }.get(PlayerController) as MutableStateFlow<Track?>).value = null
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Siguiente").assertDoesNotExist()
        play(paperMoons, 1)
        assertTrue(shows("Golden Hour") && shows("Mira Solen"))

        compose.onNodeWithContentDescription("Pausar").performClick()
        waitFor("paused") { !PlayerController.isPlaying.value }
        // More than one node can carry the "Reproducir" description, so the last one drawn is
        // taken, just as expand does for the title.
        compose.onAllNodesWithContentDescription("Reproducir").onLast().performClick()
        waitFor("resumed") { PlayerController.isPlaying.value }

        compose.onNodeWithContentDescription("Siguiente").performClick()
        // Starting from index 1, "Siguiente" must move to song12 and also put its title on screen.
        waitFor("next") { PlayerController.currentTrack.value?.id == "song12" && shows("Blue Umbrella") }
    }

    @Test
    fun fullPlayerSeeksTogglesShuffleAndRepeatAndCollapses() {
        play(paperMoons, 0)
        expand()
        // The seek bar is 26dp tall right above the time labels, and spans from the elapsed label's left
        // edge to the duration label's right edge (2dp padding each side, the sheet centred on the screen).
        val label = compose.onAllNodesWithText("1:00").onLast() // the duration label (the elapsed one may read 1:00 too)
        // These are the duration label's bounds in root coordinates; the seek bar's geometry is
        // worked out from them below.
        val bounds = label.fetchSemanticsNode().boundsInRoot
        val dp = app.resources.displayMetrics.density
        val right = bounds.right + 2 * dp
        // The sheet is centred, so the bar's left edge mirrors its right edge: left = screen width
        // − right.
        val left = app.resources.displayMetrics.widthPixels - right
        // 13dp above the labels is the vertical middle of the 26dp bar.
        val y = bounds.top - 13 * dp
        // performTouchInput takes coordinates local to the label node, so the label's own left and
        // top are subtracted from the root-space point.
        fun at(fraction: Float) = Offset(left + fraction * (right - left) - bounds.left, y - bounds.top)

        // A tap at half of the 60 s bar lands near 30 s. The window up to 40 s allows for playback
        // continuing before the check.
        label.performTouchInput { click(at(0.5f)) }
        waitFor("seek by tap") { PlayerController.currentPosition.value in 29_000..40_000 }
        // A drag from 10 % to 80 % ends near 48 s of 60 s, hence the 47–58 s window.
        label.performTouchInput { swipe(at(0.1f), at(0.8f), 400) }
        waitFor("seek by drag") { PlayerController.currentPosition.value in 47_000..58_000 }

        compose.onNodeWithContentDescription("Aleatorio").performClick()
        assertEquals(strings.shuffleActive, ShadowToast.getTextOfLatestToast())
        assertTrue(PlayerController.shuffleEnabled.value)
        // Repeat was left at one by play, so clicks step it from one to off and then to all.
        compose.onNodeWithContentDescription("Repetir").performClick() // from one
        assertEquals(strings.playerRepeatOff, ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("Repetir").performClick()
        assertEquals(strings.playerRepeatAll, ShadowToast.getTextOfLatestToast())
        assertEquals(Player.REPEAT_MODE_ALL, PlayerController.repeatMode.value)

        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Cerrar").assertDoesNotExist()
        // After the full player closes, the only "Siguiente" left is the mini player's, so
        // assertExists finds exactly one.
        compose.onNodeWithContentDescription("Siguiente").assertExists() // the mini player's, alone again
    }

    @Test
    fun queueMarksThePlayingSongAndPlaysAnother() {
        play(paperMoons, 0)
        expand()
        compose.onNodeWithContentDescription("Cola").performClick()
        waitFor("queue") { shows(strings.playerQueueTitle) }
        compose.onNodeWithContentDescription(strings.playerNowPlaying).assertExists()

        // The title can appear in both the queue and the player, so the last node drawn is
        // clicked.
        compose.onAllNodesWithText("Blue Umbrella").onLast().performClick()
        waitFor("queue song playing") { PlayerController.currentTrack.value?.id == "song12" && PlayerController.isPlaying.value }
        // Playing a song from the queue must keep the queue's order unchanged.
        assertEquals(paperMoons.map { it.id }, PlayerController.queue.value.map { it.id })
        // The player's pager runs past Golden Hour's page on its way and settles on Blue Umbrella's.
        compose.waitForIdle()
        assertEquals("song12", PlayerController.currentTrack.value?.id)
    }

    @Test
    fun aSwipeAfterTheQueueChangedPlaysTheSongItShows() {
        play(paperMoons, 0)
        expand()
        // This moves index 2 to index 1, making the order song10, song12, song11.
        compose.runOnUiThread { PlayerController.moveQueueItem(2, 1) } // Blue Umbrella now follows
        compose.waitForIdle()
        val art = compose.onAllNodesWithContentDescription("Paper Moons")
        // Every artwork node is described by the album name, so the tallest one, the full player's
        // art, is swiped to go to the next page.
        art[art.fetchSemanticsNodes().indices.maxBy { art[it].fetchSemanticsNode().size.height }].performTouchInput { swipeLeft() }
        waitFor("swiped song") { PlayerController.currentTrack.value?.id != "song10" }
        // After the move, the next page must be song12 rather than the original second song.
        assertEquals("song12", PlayerController.currentTrack.value?.id)
    }

    @Test
    fun lyricsSeekFromASyncedLineAndShowNotFoundAndInstrumental() {
        // Each of the three queued songs leads to a different lyrics state: synced lines, not
        // found, and instrumental.
        val queue = paperMoons.take(1) + listOf(
            song(16, "Bailando Sola", "Los Faroles", "Camino Real", 199),
            song(8, "Midnight Grid", "Nova Arcade", "Neon Static", 276),
        )
        play(queue, 0)
        expand()
        compose.onAllNodesWithContentDescription(strings.lyricsTitle)[0].performClick()
        waitFor("synced lyrics") { shows("You said the sky was ours") }
        compose.onNodeWithText("You said the sky was ours").performClick()
        // Tapping a synced line must seek into the 9.4–15 s window.
        waitFor("seek to the line") { PlayerController.currentPosition.value in 9_400..15_000 }

        compose.runOnUiThread { PlayerController.skipNext() }
        waitFor("not found") { shows(strings.lyricsUnavailable) }
        compose.runOnUiThread { PlayerController.skipNext() }
        waitFor("instrumental") { shows(strings.lyricsInstrumental) }
    }

    @Test
    fun sleepTimerPausesWhenSetAndNotOnceCancelled() {
        play(paperMoons, 0)
        expand()
        // The option label depends on the current language, so both forms are handled.
        val fifteen = if (AppLocaleManager.isSpanish()) "15 minutos" else "15 minutes"

        compose.onNodeWithContentDescription("Temporizador").performClick()
        compose.onNodeWithText(fifteen).performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Temporizador").performClick()
        compose.onNodeWithText("Desactivar temporizador").performClick()
        assertEquals(strings.playerSleepOff, ShadowToast.getTextOfLatestToast())
        // Sixteen virtual minutes on the main looper go past the cancelled 15-minute timer.
        // Playback must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        assertTrue(PlayerController.isPlaying.value)

        compose.onNodeWithContentDescription("Temporizador").performClick()
        compose.onNodeWithText(fifteen).performClick()
        // Fifteen minutes and one second pass the newly set timer's deadline, so the player must
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1))
        waitFor("sleep timer pause") { !PlayerController.isPlaying.value }
        assertFalse(PlayerController.isPlaying.value)
    }
}
