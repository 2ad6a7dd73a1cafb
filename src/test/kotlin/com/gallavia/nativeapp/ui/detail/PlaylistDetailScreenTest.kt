/*
 * UI tests drive MainActivity's composition through NavManager calls and clicks. They open albums,
 * curated playlists and artist pages from See more grids. They play, shuffle, save and
 * auto-download an album. They reorder, trim and fill a library playlist from suggestions and from
 * the add sheet. The fresh rule runs before the activity and resets StubServers, the database,
 * DownloadManager, PlayerController, WorkManager and navigation. It also makes the playback
 * service unbindable, so plays stay pending, and pendingPlay reads them by reflection. Checks read
 * the repository directly rather than trusting the screen.
 */
package com.gallavia.nativeapp.ui.detail

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaSessionService
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.gallavia.nativeapp.MainActivity
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.download.DownloadManager
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.navigation.CuratedPlaylist
import com.gallavia.nativeapp.ui.navigation.DetailScreenData
import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum
import com.gallavia.nativeapp.ui.navigation.NavManager
import com.gallavia.nativeapp.ui.navigation.SeeMoreData
import com.gallavia.nativeapp.ui.navigation.SeeMoreType
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import prism.stubs.StubServers

/** Issue 15: the detail page and See more, through MainActivity's composition, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class PlaylistDetailScreenTest {
    private val app get() = PrismApplication.instance
    private val repo get() = app.repository
    /**
     * Read on each use, so the labels match whatever language AppLocaleManager currently has.
     */
    private val s get() = AppLocaleManager.strings.value

    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        override fun before() {
            StubServers.point()
            StubServers.reset()
            PrismDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            // Nulling the controller keeps a connection from an earlier test from being reused.
            // With the service unbindable, a play cannot be carried out, so it stays recorded in
            // pendingPlay.
            PlayerController::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(PlayerController, null)
            // Default configuration and no test-driver calls here. The auto-download check
            // therefore looks only at whether the work was enqueued.
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build())
            // No playback service: plays stay pending in PlayerController.
            shadowOf(app).declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
            // NavManager is an object, so a detail or See more page left open by an earlier test
            // is closed.
            NavManager.closeDetail()
            NavManager.closeSeeMore()
        }
    }

    // Effects resume on the main thread after IO, as in the app, so their toasts can be shown.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)

    /**
     * Each pass moves both the compose clock and the main looper forward by 50 ms, within a
     * 15-second limit.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /**
     * Matches whole text, so "Golden" does not match "Golden Hour".
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * onNode needs exactly one clickable node with that description and fails on none or several.
     */
    private fun click(description: String) = rule.onNode(hasContentDescription(description) and hasClickAction()).performClick()
    /**
     * Only the latest toast is compared. If it already has this text, the wait passes at once.
     */
    private fun toast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }
    private fun playlists() = runBlocking { repo.allPlaylistsFlow.first() }
    /**
     * Titles in the playlist's stored order, read from the repository rather than the screen.
     */
    private fun order(id: String) = runBlocking { repo.getOrderedTracksForPlaylist(id) }.map { it.title }

    @Suppress("UNCHECKED_CAST")
    private fun pendingPlay() = PlayerController::class.java.getDeclaredField("pendingPlay").apply { isAccessible = true }
        .get(PlayerController) as Pair<Track, List<Track>>

    /**
     * The songs the album pages are expected to list for Glass Coast.
     */
    private val glassCoast = listOf("Salt and Iron", "Lighthouse Keeper", "Undertow")

    @Test
    fun seeMoreOpensEachAlbumWithItsSongsAndBackReturns() {
        NavManager.openSeeMore(SeeMoreData("Albums", type = SeeMoreType.ALBUMS, albums = listOf(
            FeaturedAlbum("Glass Coast", "Harbor Lights", ""), FeaturedAlbum("Noches de Cobre", "Luna Verde", ""))))
        waitFor("see more grid") { shown("Glass Coast") && shown("Noches de Cobre") }

        rule.onNode(hasText("Glass Coast")).performClick()
        waitFor("album songs") { glassCoast.all { shown(it) } }
        assertTrue(NavManager.activeDetail.value!!.isAlbum)
        // The content description "Volver" is a literal, not a string from s.
        click("Volver")
        waitFor("back on see more") { NavManager.activeDetail.value == null && shown("Noches de Cobre") }

        rule.onNode(hasText("Noches de Cobre")).performClick()
        waitFor("second album songs") { listOf("Marea Alta", "Calle del Sol", "Farol").all { shown(it) } }
        // The second album's page must not show a song of the first.
        assertTrue(!shown("Undertow"))
    }

    @Test
    fun curatedPlaylistAndArtistPageListTheirSongs() {
        // Two playlists may share a title.
        NavManager.openSeeMore(SeeMoreData("Playlists", type = SeeMoreType.PLAYLISTS, playlists = listOf(
            CuratedPlaylist("Neon Static", coverUrl = ""), CuratedPlaylist("Neon Static", "Of the night", coverUrl = ""))))
        waitFor("tiles") { shown("Of the night") }
        // Both tiles show "Neon Static", so the first is picked by index. Its songs must still
        // load.
        rule.onAllNodesWithText("Neon Static")[0].performClick()
        waitFor("curated songs") { shown("Pulse Drive") && shown("Midnight Grid") }
        NavManager.closeDetail()

        // Artist detail ids take the form "artist-<name>".
        NavManager.openDetail(DetailScreenData(id = "artist-Los Faroles", title = "Los Faroles", isArtist = true))
        waitFor("artist songs") { shown("Bailando Sola") }
        assertTrue(!shown("Pulse Drive"))
    }

    @Test
    fun albumPlayAllShuffleSaveOnceAndAutoDownload() {
        // Album detail ids take the form "pl-album-<title>".
        NavManager.openDetail(DetailScreenData(id = "pl-album-Glass Coast", title = "Glass Coast", subtitle = "Harbor Lights • Álbum", isAlbum = true))
        waitFor("album songs") { glassCoast.all { shown(it) } }

        // Play all queues the album's songs and starts at the queue's first song.
        rule.onNode(hasText(s.playAll)).performClick()
        assertEquals(glassCoast.toSet(), pendingPlay().second.map { it.title }.toSet())
        assertEquals(pendingPlay().second.first(), pendingPlay().first)
        // Shuffle keeps the same songs; their order is not checked.
        click("Aleatorio")
        assertEquals(glassCoast.toSet(), pendingPlay().second.map { it.title }.toSet())

        // The first click saves the album as a playlist with its songs and shows
        // saveToLibraryVerb.
        click(s.saveToLibrarySaved)
        toast(s.saveToLibraryVerb)
        val saved = playlists().single { it.name == "Glass Coast" }
        waitFor("saved songs") { order(saved.id).toSet() == glassCoast.toSet() }
        // The button keeps this description after saving. A second click only shows
        // saveToLibraryActive and adds no duplicate playlist.
        click(s.saveToLibrarySaved)
        toast(s.saveToLibraryActive)
        assertEquals(1, playlists().count { it.name == "Glass Coast" })

        click(s.offlineDownloadOff)
        // single() holds because the saved album is the only playlist in this test.
        waitFor("auto-download on") { playlists().single().autoDownload }
        val ids = runBlocking { repo.getOrderedTracksForPlaylist(saved.id) }.map { it.id }
        // Auto-download must enqueue a unique "download_<id>" work for every song of the playlist.
        waitFor("songs queued") { ids.all { WorkManager.getInstance(app).getWorkInfosForUniqueWork("download_$it").get().isNotEmpty() } }
        click(s.offlineDownloadOn)
        waitFor("auto-download off") { !playlists().single().autoDownload }
        // Turning auto-download off shows the offlineDownloadOff toast.
        toast(s.offlineDownloadOff)
    }

    @Test
    fun libraryPlaylistReorderRemoveSuggestAndAddFromSheet() {
        val songs = listOf("Alpha Song", "Beta Song", "Gamma Song").mapIndexed { i, t ->
            Track(id = "lib$i", title = t, artist = "Test Band", album = "Demo", streamUrl = "https://audio/$i.m4a")
        }
        // Named so that the suggestions (a search of the title) find "Golden Hour".
        val pl = runBlocking { repo.createPlaylist("Golden").also { p -> songs.forEach { repo.addTrackToPlaylist(p.id, it); Thread.sleep(3) } } }
        // Library tab first, then its Playlists entry, so the playlist is opened the way a user
        // reaches it.
        rule.onNode(hasText(s.navLibrary) and hasClickAction()).performClick()
        rule.onNode(hasText("Playlists") and hasClickAction()).performClick()
        waitFor("playlist card") { shown("Golden") }
        rule.onNode(hasText("Golden")).performClick()
        waitFor("playlist songs") { songs.all { shown(it.title) } }

        click(s.queueReorderTitle)
        // The third move-up button belongs to Gamma, which moves above Beta. Then the first
        // move-down button belongs to Alpha, which moves below Gamma.
        rule.onAllNodes(hasContentDescription(s.queueMoveUpAction) and hasClickAction())[2].performClick()
        waitFor("gamma up") { order(pl.id) == listOf("Alpha Song", "Gamma Song", "Beta Song") }
        rule.onAllNodes(hasContentDescription(s.queueMoveDownAction) and hasClickAction())[0].performClick()
        waitFor("alpha down") { order(pl.id) == listOf("Gamma Song", "Alpha Song", "Beta Song") }

        // The options button inside Beta's row, not another row's.
        rule.onNode(hasContentDescription("Opciones") and hasAnyAncestor(hasText("Beta Song"))).performClick()
        rule.onNode(hasText(s.trackActionRemoveFromPlaylist) and hasClickAction()).performClick()
        waitFor("beta removed") { order(pl.id) == listOf("Gamma Song", "Alpha Song") }
        waitFor("beta off screen") { !shown("Beta Song") }

        // A suggestion goes into the playlist and leaves the suggestions.
        waitFor("suggested") { shown("Golden Hour") }
        rule.onNode(hasContentDescription("Añadir a playlist") and hasAnyAncestor(hasText("Golden Hour"))).performClick()
        waitFor("suggestion added") { order(pl.id) == listOf("Gamma Song", "Alpha Song", "Golden Hour") }
        // Gamma, Alpha and Golden Hour are now in the playlist.
        toast(s.songAddedToPlaylist)

        // The sheet: my library marks the songs already in the playlist, and adds the others.
        click(s.addToPlaylistAction)
        rule.onNode(hasText(s.songsMyLibraryHeading)).performClick()
        waitFor("library in sheet") { shown("Beta Song") }
        // Three marks for the three songs then in the playlist; Beta is unmarked until it is
        // added.
        assertEquals(3, rule.onAllNodes(hasContentDescription("Añadida")).fetchSemanticsNodes().size)
        rule.onNode(hasContentDescription("Añadir a playlist") and hasAnyAncestor(hasText("Beta Song"))).performClick()
        waitFor("beta back") { order(pl.id).last() == "Beta Song" }
        assertEquals(4, rule.onAllNodes(hasContentDescription("Añadida")).fetchSemanticsNodes().size)

        // A search in the sheet finds catalog songs.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("calle")
        waitFor("search result") { shown("Calle del Sol") }
        rule.onNode(hasContentDescription("Añadir a playlist") and hasAnyAncestor(hasText("Calle del Sol"))).performClick()
        waitFor("searched song added") { order(pl.id).last() == "Calle del Sol" }

        // Back closes the page.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("closed") { NavManager.activeDetail.value == null }
        assertNull(NavManager.activeDetail.value)
    }

    @Test
    fun aSongThePlaylistCouldNotTakeIsNotMarkedAdded() {
        // The song is saved only to the library, so the sheet lists it, and the playlist starts
        // empty.
        val pl = runBlocking { repo.saveTrack(Track(id = "lib0", title = "Alpha Song", artist = "Test Band", album = "Demo")); repo.createPlaylist("Gone") }
        NavManager.openDetail(DetailScreenData(id = pl.id, title = "Gone", isCustomPlaylist = true))
        waitFor("page") { shown("Gone") }
        click(s.addToPlaylistAction)
        rule.onNode(hasText(s.songsMyLibraryHeading)).performClick()
        waitFor("library in sheet") { shown("Alpha Song") }
        // Deleted meanwhile (e.g. from another device), the playlist cannot take the song.
        runBlocking { repo.deletePlaylist(pl.id) }
        rule.onNode(hasContentDescription("Añadir a playlist") and hasAnyAncestor(hasText("Alpha Song"))).performClick()
        // No "Añadida" mark may appear, since the add could not be stored.
        waitFor("not marked added") { rule.onAllNodes(hasContentDescription("Añadida")).fetchSemanticsNodes().isEmpty() }
    }
}
