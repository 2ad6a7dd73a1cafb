package com.gallavia.nativeapp.ui.home

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.gallavia.nativeapp.MainActivity
import com.gallavia.nativeapp.data.catalog.CuratedMediaCatalog
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.taste.TasteEngine
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.navigation.NavManager
import com.gallavia.nativeapp.ui.navigation.SeeMoreType
import com.gallavia.nativeapp.ui.screens.ArtistItem
import com.gallavia.nativeapp.ui.screens.HomeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import prism.stubs.StubServers

/** Home through the app's own composition, a new user's library, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+h1800dp") // a tall screen, so the artist sheet's songs are drawn
class HomeScreenTest {
    @get:Rule(order = 0) val app = AppUnderTest()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val strings get() = AppLocaleManager.strings.value
    private val model get() = ViewModelProvider(rule.activity)[HomeViewModel::class.java]

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The chart replaces the samples the mix starts with (its rows lie below the first screen). */
    private fun waitForMix() = rule.waitUntil(20_000) { model.dailyMix.value.any { it.title == "Marea Alta" } }

    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    @Test
    fun sectionsFillAndPlaylistAndSeeMoreOpenTheirPages() {
        // A new user: the popular artists of the day, the day's playlists, and the chart as the mix.
        waitFor(TasteEngine.generateDynamicPopularArtists(1)[0].name)
        waitForMix()
        scrollTo("Marea Alta")
        scrollTo(strings.exploreDiscoveryTitle)

        val playlist = CuratedMediaCatalog.getDailyRotatedPlaylists(6)[0]
        scrollTo(playlist.title)
        rule.onNodeWithText(playlist.title).performClick()
        rule.waitForIdle()
        assertEquals("pl-curated-${playlist.title}", NavManager.activeDetail.value?.id)
        NavManager.closeDetail()

        scrollTo(strings.curatedPlaylistsTab)
        rule.onNodeWithText(strings.curatedPlaylistsTab).performClick()
        rule.waitForIdle()
        val seeMore = NavManager.activeSeeMore.value!!
        assertEquals(SeeMoreType.PLAYLISTS, seeMore.type)
        assertEquals(CuratedMediaCatalog.getAllCuratedPlaylists(), seeMore.playlists)
    }

    @Test
    fun aMixSongPlaysWithTheWholeMixAsItsQueue() {
        waitForMix()
        scrollTo("Marea Alta")
        rule.onAllNodesWithText("Marea Alta").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        val mix = model.dailyMix.value.map { it.id }
        assertEquals("Marea Alta", PlayerController.currentTrack.value?.title)
        // The resolved song is replayed on the main thread: let the main looper run while waiting.
        rule.waitUntil(40_000) { rule.waitForIdle(); PlayerController.queue.value.map { it.id } == mix }
    }

    @Test
    fun anArtistOpensItsPageAndItsSheetPlaysItsSongs() {
        val first = TasteEngine.generateDynamicPopularArtists(1)[0].name
        waitFor(first)
        rule.onNodeWithText(first).performClick()
        rule.waitForIdle()
        val detail = NavManager.activeDetail.value!!
        assertTrue(detail.isArtist)
        assertEquals(first, detail.title)
        NavManager.closeDetail()

        rule.runOnUiThread { model.selectArtist(ArtistItem("Los Faroles", "")) }
        waitFor("Bailando Sola")
        val sheetSongs = model.artistTracks.value
        assertEquals(listOf("Camino Real", "Bailando Sola"), sheetSongs.map { it.title })
        rule.onNodeWithText("Bailando Sola").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        assertEquals("Bailando Sola", PlayerController.currentTrack.value?.title)
        assertNull(model.selectedArtist.value)
        rule.waitUntil(20_000) { PlayerController.queue.value.map { it.id } == sheetSongs.map { it.id } }
    }

    @Test
    fun anArtistSearchEndingAfterAnotherArtistWasPickedIsDropped() {
        val model = model // one look-up: each one lets the main looper run
        rule.waitUntil(20_000) { rule.waitForIdle(); !model.isLoading.value }
        val asked = { StubServers.requests().count { "Faroles" in it } }
        val before = asked()
        model.selectArtist(ArtistItem("Los Faroles", ""))
        // Its two searches answer while the main thread is busy: their result waits in the looper.
        while (asked() < before + 2) Thread.sleep(10)
        Thread.sleep(1500)
        model.selectArtist(ArtistItem("Mira Solen", ""))
        shadowOf(Looper.getMainLooper()).idle()
        // Mira Solen's own search may have answered by now, the loading then ended with its songs.
        assertTrue(model.artistTracks.value.none { it.artist == "Los Faroles" })
        assertTrue(model.isLoadingArtistTracks.value || model.artistTracks.value.isNotEmpty())
        rule.waitUntil(20_000) { rule.waitForIdle(); !model.isLoadingArtistTracks.value }
        assertTrue(model.artistTracks.value.map { it.title }.contains("Golden Hour"))
    }
}
