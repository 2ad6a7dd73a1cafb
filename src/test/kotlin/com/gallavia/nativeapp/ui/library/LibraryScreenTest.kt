/*
 * Exercises the Library tab of MainActivity under Robolectric. Songs are saved straight into the
 * repository, then the tests drive the screen through semantics nodes and check the outcome in the
 * repository, PlayerController, the download manager's states and NavManager. The order-0 rule
 * must finish before the order-1 compose rule launches the activity. It resets the stub servers,
 * clears the database and download manager singletons and PlayerController's controller by
 * reflection, sets up WorkManager and binds the playback service; its after step destroys that
 * service. Because effects run on a StandardTestDispatcher, the waitFor helper advances the main
 * clock while it polls. The last test skips the screen and composes TrackOptionsBottomSheet alone.
 */
package com.gallavia.nativeapp.ui.library

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.gallavia.nativeapp.MainActivity
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.bindPlaybackService
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.download.DownloadManager
import com.gallavia.nativeapp.download.DownloadState
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.service.PrismPlaybackService
import com.gallavia.nativeapp.ui.components.TrackOptionsBottomSheet
import com.gallavia.nativeapp.ui.navigation.NavManager
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import prism.stubs.StubServers

/** Issue 14: the Library tab, the track options and the playlist options, through MainActivity's composition. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+h1800dp") // a tall screen; a width qualifier freezes a dialog with a text field under Robolectric
class LibraryScreenTest {
    /**
     * These are getters rather than stored values, so each use reads the application, repository
     * and strings again instead of keeping a copy taken when the test object was built.
     */
    private val app get() = PrismApplication.instance
    private val repo get() = app.repository
    private val s get() = AppLocaleManager.strings.value

    // Before the activity starts: fresh singletons of an earlier test, the stub servers, a test WorkManager.
    private lateinit var serviceController: ServiceController<PrismPlaybackService>

    /**
     * Order 0 places this rule outside the compose rule, so before runs ahead of the activity
     * launch and after runs once the activity is gone.
     */
    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        override fun after() {
            serviceController.destroy()
        }

        override fun before() {
            StubServers.point()
            StubServers.reset()
            // Nulling these static INSTANCE fields makes the next access open a new database and
            // download manager instead of reusing those left by an earlier test.
            PrismDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            // A null controller leaves PlayerController with no controller, so it has to bind
            // again to this test's playback service.
            PlayerController::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(PlayerController, null)
            // PRESERVE_EXECUTORS keeps the two-thread pool given here, so workers run on
            // background threads instead of the synchronous executors the helper would otherwise
            // install.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                app, Configuration.Builder().setExecutor(Executors.newFixedThreadPool(2)).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS
            )
            NavManager.closeDetail()
            // The service is bound after every reset above, and the controller is kept so after
            // can destroy it.
            serviceController = bindPlaybackService(app)
        }
    }

    /**
     * The dispatcher is passed as the effect context, so coroutines launched from effects only
     * advance with the test's main clock.
     */
    @get:Rule(order = 1)
    // Effects run on the test scheduler, so a toast after a repository call is shown from the test thread.
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private fun song(n: Int, title: String, artist: String) =
        Track(id = "song$n", title = title, artist = artist, album = "Album $n", artworkUrl = "https://img/$n.jpg", streamUrl = "https://audio/$n.m4a")

    /**
     * Two of the three songs share the artist Mira Solen, so a "mira" filter should leave song1
     * and song2 and drop Blue Umbrella.
     */
    private val songs = listOf(song(1, "Paper Moons", "Mira Solen"), song(2, "Golden Hour", "Mira Solen"), song(3, "Blue Umbrella", "Kai Lune"))

    /**
     * Saves the songs in list order and blocks the test thread until all are stored, pausing 3 ms
     * between saves.
     */
    private fun saveSongs(list: List<Track> = songs) = runBlocking { list.forEach { repo.saveTrack(it); Thread.sleep(3) } }

    private fun openLibrary(filter: String? = null) {
        // Matching the label together with a click action picks the navigation item rather than
        // any other text that shares the library label.
        rule.onNode(hasText(s.navLibrary) and hasClickAction()).performClick()
        if (filter != null) rule.onNodeWithText(filter).performClick()
        rule.waitForIdle()
    }

    /**
     * Polls done until it returns true. Each round advances the compose main clock by 50 ms and
     * sleeps 5 ms of real time, so both test-scheduled effects and background threads make
     * progress.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // After 10 s it fails with what, followed by each root's semantics tree; each root is
            // matched by its own id so printToString prints just that tree.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what\n" + rule.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString { n -> rule.onNode(isRoot().and(androidx.compose.ui.test.SemanticsMatcher("id") { it.id == n.id })).printToString() } }
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(5)
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun optionsOf(title: String) {
        rule.waitForIdle()
        // The "Opciones" button is found as a descendant of a node carrying the title, so it
        // belongs to that song's row.
        rule.onNode(hasContentDescription("Opciones") and hasAnyAncestor(hasText(title))).performClick()
    }

    private fun sheetAction(text: String) {
        // Waits until a clickable node with the text exists, because the sheet's actions are only
        // in the tree once the sheet has been composed.
        waitFor(text) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /**
     * first() takes the flow's current list once, returning favourite ids in the repository's own
     * order.
     */
    private fun favouriteIds() = runBlocking { repo.favoriteTracksFlow.first().map { it.id } }

    private fun playlists() = runBlocking { repo.allPlaylistsFlow.first() }

    @Test
    fun songsSearchPlaysFilteredListAndRowShowsDownloadState() {
        saveSongs()
        openLibrary()
        waitFor("songs listed") { songs.all { shown(it.title) } }

        rule.onNode(hasSetTextAction()).performTextInput("mira")
        waitFor("filtered") { !shown("Blue Umbrella") }
        rule.onNodeWithText("Golden Hour").performClick()
        // Compared as a set, so only membership of the queue is checked, not its order.
        waitFor("queue is the filtered list") { PlayerController.queue.value.map { it.id }.toSet() == setOf("song1", "song2") }
        assertEquals("song2", PlayerController.currentTrack.value?.id)

        // Download from the row's options: the row shows the queue state, its cancel icon clears it.
        optionsOf("Golden Hour")
        sheetAction(s.trackActionDownloadSong)
        waitFor("queued") { app.downloadManager.downloadStates.value["song2"] is DownloadState.Queued }
        waitFor("row shows queued") { shown("En cola de descarga...") }
        rule.onNode(hasContentDescription("Cancelar descarga")).performClick()
        waitFor("cancelled") { !shown("En cola de descarga...") }
        assertFalse(app.downloadManager.downloadStates.value["song2"] is DownloadState.Queued)
    }

    @Test
    fun downloadedSongDeleteDownloadAndRemoveFromLibrary() {
        saveSongs()
        // A 30,000-byte file is written under filesDir/prism_music and recorded as song1's
        // download, so that row offers the delete-download action.
        val file = File(app.filesDir, "prism_music/song1.prism").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(30_000)) }
        runBlocking { repo.saveDownloadedTrack("song1", "Paper Moons", "Mira Solen", 0, file.absolutePath, null, "https://img/1.jpg") }
        openLibrary()
        waitFor("listed") { shown("Paper Moons") }

        optionsOf("Paper Moons")
        sheetAction(s.trackActionDownloadDelete)
        // Holds once no song1 entry is marked downloaded; the file itself is checked separately
        // below.
        waitFor("offline file removed") { runBlocking { repo.allTracksFlow.first() }.none { it.id == "song1" && it.isDownloaded } }
        assertFalse(file.exists())

        optionsOf("Blue Umbrella")
        sheetAction(s.trackActionRemoveFromLibrary)
        waitFor("removed from library") { runBlocking { repo.allTracksFlow.first() }.none { it.id == "song3" } }
        waitFor("row gone") { !shown("Blue Umbrella") }
    }

    @Test
    fun favouritesToggleReorderHoldAfterRestartAndAutoDownload() {
        saveSongs()
        openLibrary()
        waitFor("listed") { songs.all { shown(it.title) } }
        // Favourited in this order, so newest-first ordering gives song3, song2, song1.
        for (title in listOf("Paper Moons", "Golden Hour", "Blue Umbrella")) {
            optionsOf(title)
            sheetAction(s.trackActionFavAdd)
            rule.waitForIdle()
        }
        waitFor("three favourites") { favouriteIds().size == 3 }
        // Newest first.
        assertEquals(listOf("song3", "song2", "song1"), favouriteIds())

        optionsOf("Golden Hour")
        sheetAction(s.trackActionFavRemove)
        waitFor("unfavourited") { favouriteIds() == listOf("song3", "song1") }

        rule.onNodeWithText("Me Gusta").performClick()
        rule.onNode(hasContentDescription(s.queueReorderTitle)).performClick()
        rule.waitForIdle()
        // Move the last one (Paper Moons) up.
        val ups = rule.onAllNodes(hasContentDescription(s.queueMoveUpAction))
        // With Golden Hour gone the list reads Blue Umbrella, Paper Moons; the second up button
        // moves Paper Moons above it, giving song1, song3.
        ups[1].performClick()
        waitFor("reordered") { favouriteIds() == listOf("song1", "song3") }

        // Recreating the activity rebuilds the screen, so the order checked next must come from
        // storage rather than from in-memory UI state.
        rule.activityRule.scenario.recreate()
        openLibrary("Me Gusta")
        waitFor("order on screen after restart") { shown("Paper Moons") }
        val top = { title: String -> rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("Paper Moons above Blue Umbrella", top("Paper Moons") < top("Blue Umbrella"))
        assertEquals(listOf("song1", "song3"), favouriteIds())

        // Auto-download of favourites: on, a new favourite is queued for download.
        rule.onNode(hasText(s.libraryAutoDownloadFav)).assertExists()
        // Assumes the auto-download switch is the only toggleable node on screen. The preference
        // is read right after the click with no wait, so the write has to happen within the click.
        rule.onNode(isToggleable()).performClick()
        assertTrue(app.getSharedPreferences("prism_settings", Context.MODE_PRIVATE).getBoolean("auto_download_favs", false))
        // song2 was unfavourited above, so this toggle makes it a favourite again, which with the
        // setting on is expected to queue its download.
        runBlocking { repo.toggleFavorite(songs[1]) }
        waitFor("queued") { app.downloadManager.downloadStates.value["song2"] is DownloadState.Queued }
        rule.onNode(isToggleable()).performClick()
        // The default here is true, so a false result can only come from the stored value.
        assertFalse(app.getSharedPreferences("prism_settings", Context.MODE_PRIVATE).getBoolean("auto_download_favs", true))
    }

    @Test
    fun playlistsCreateRefuseEmptyOpenAndOptions() {
        saveSongs()
        openLibrary("Playlists")
        rule.onNode(hasContentDescription(s.createPlaylistAction)).performClick()
        // Submitting with the name field still empty must create nothing.
        rule.onNode(hasText(s.createPlaylistSubmit) and hasClickAction()).performClick()
        rule.waitForIdle()
        assertTrue("empty name refused", playlists().isEmpty())
        // The first text field takes the name and the second the description, as the check on
        // (name, description) pairs shows.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Road Trip")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Summer")
        rule.onNode(hasText(s.createPlaylistSubmit) and hasClickAction()).performClick()
        waitFor("created") { playlists().map { it.name to it.description } == listOf("Road Trip" to "Summer") }
        val roadTrip = playlists().single()

        // From a song row: add to the existing playlist, then to a new one made in the sheet.
        rule.onNodeWithText("Canciones").performClick()
        optionsOf("Paper Moons")
        sheetAction(s.trackActionAddToPlaylist)
        rule.onNode(hasText("Road Trip") and hasClickAction()).performClick()
        waitFor("added") { runBlocking { repo.getOrderedTracksForPlaylist(roadTrip.id) }.map { it.id } == listOf("song1") }
        optionsOf("Golden Hour")
        sheetAction(s.trackActionAddToPlaylist)
        rule.onNode(hasText("Crear nueva playlist") and hasClickAction()).performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Night Drive")
        // The button's label depends on the active locale, so both spellings are covered.
        rule.onNode(hasText(if (AppLocaleManager.isSpanish()) "Crear y Añadir" else "Create & Add") and hasClickAction()).performClick()
        waitFor("new playlist with the song") {
            val night = playlists().firstOrNull { it.name == "Night Drive" }
            night != null && runBlocking { repo.getOrderedTracksForPlaylist(night.id) }.map { it.id } == listOf("song2")
        }

        // Open one: the cover collage is drawn, and a tap opens its detail.
        rule.onNodeWithText("Playlists").performClick()
        rule.onNodeWithText("Road Trip").performClick()
        waitFor("detail opened") { NavManager.activeDetail.value?.id == roadTrip.id }
        assertEquals(listOf("song1"), NavManager.activeDetail.value!!.tracks.map { it.id })
        NavManager.closeDetail()
        rule.waitForIdle()

        // Its options: auto-download on and off, rename, delete.
        openPlaylistOptions("Road Trip")
        // Toggled twice, each time waiting for the stored autoDownload flag to follow.
        rule.onNode(isToggleable()).performClick()
        waitFor("auto-download on") { playlists().first { it.id == roadTrip.id }.autoDownload }
        rule.onNode(isToggleable()).performClick()
        waitFor("auto-download off") { !playlists().first { it.id == roadTrip.id }.autoDownload }
        sheetAction(s.playlistRename)
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("Road Trip 2")
        sheetAction(s.playlistRenameSave)
        waitFor("renamed") { playlists().any { it.id == roadTrip.id && it.name == "Road Trip 2" } }
        openPlaylistOptions("Road Trip 2")
        sheetAction(s.playlistDelete)
        // Delete asks for confirmation; the last clickable node with the same text is taken as the
        // confirming button rather than the sheet's action.
        rule.onAllNodes(hasText(s.playlistDelete) and hasClickAction()).onLast().performClick()
        waitFor("deleted") { playlists().none { it.id == roadTrip.id } }
        waitFor("gone from screen") { !shown("Road Trip 2") }
    }

    private fun openPlaylistOptions(name: String) {
        // The card is one clickable node holding the name; its more button is the clickable inside it.
        val more = hasClickAction() and hasAnyAncestor(hasText(name) and hasClickAction())
        // Waits for exactly one match, because onNode fails when it finds several matching nodes
        // or none.
        waitFor("$name listed") { rule.onAllNodes(more).fetchSemanticsNodes().size == 1 }
        rule.onNode(more).performClick()
        rule.waitForIdle()
    }

    @Test
    fun removeFromCurrentPlaylistInTheSheet() {
        saveSongs()
        // The playlist holds all three songs in list order: song1, song2, song3.
        val pl = runBlocking { repo.createPlaylist("Mix").also { p -> songs.forEach { repo.addTrackToPlaylist(p.id, it) } } }
        rule.runOnUiThread {
            // The activity's content is replaced by the sheet alone, wrapped so that
            // LocalAppStrings holds the same strings the test reads through s.
            rule.activity.setContent {
                CompositionLocalProvider(LocalAppStrings provides AppLocaleManager.strings.value) {
                    TrackOptionsBottomSheet(track = songs[1], onDismiss = {}, playlistId = pl.id)
                }
            }
        }
        sheetAction(s.trackActionRemoveFromPlaylist)
        // Removing song2, the track given to the sheet, must keep the other two in their original
        // order.
        waitFor("removed from playlist") {
            runBlocking { repo.getOrderedTracksForPlaylist(pl.id) }.map { it.id } == listOf("song1", "song3")
        }
        // Still in the library.
        assertTrue(runBlocking { repo.allTracksFlow.first() }.any { it.id == "song2" })
    }
}
