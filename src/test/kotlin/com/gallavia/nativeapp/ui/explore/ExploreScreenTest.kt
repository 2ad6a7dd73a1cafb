package com.gallavia.nativeapp.ui.explore

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.gallavia.nativeapp.MainActivity
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.catalog.CuratedMediaCatalog
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.player.PlayerController
import com.gallavia.nativeapp.ui.home.AppUnderTest
import com.gallavia.nativeapp.ui.navigation.NavManager
import com.gallavia.nativeapp.ui.screens.ExploreGenre
import com.gallavia.nativeapp.ui.screens.ExploreViewModel
import com.gallavia.nativeapp.ui.screens.SampleHits
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import prism.stubs.StubServers

/** Explore through the app's own composition, against the catalog stand-ins (stubs/server/catalog.tsv). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+h1800dp") // a tall screen, so an album page's songs are drawn
class ExploreScreenTest {
    @get:Rule(order = 0) val app = AppUnderTest()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val strings get() = AppLocaleManager.strings.value
    private val model get() = ViewModelProvider(rule.activity)[ExploreViewModel::class.java]

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun waitFor(text: String) = rule.waitUntil(20_000) { count(text) > 0 }
    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    private fun search(query: String) {
        rule.onNode(hasSetTextAction()).performTextInput(query)
        rule.onNode(hasSetTextAction()).performImeAction()
    }
    /** A row's own click, wherever the mini player lies over the list. */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    private fun clear() = rule.onNodeWithContentDescription("Limpiar").performClick()
    private fun queueIs(titles: List<String>) =
        rule.waitUntil(20_000) { rule.waitForIdle(); PlayerController.queue.value.map { it.title } == titles }

    @Before
    fun openExplore() {
        rule.onNode(hasText(strings.navExplore) and hasClickAction()).performClick()
        waitFor(strings.exploreStaticPlaceholder)
    }

    @Test
    fun searchesSuggestExpandPlayOpenAlbumsAndSayWhenNothingMatches() {
        // A suggestion: picking it searches it.
        rule.onNode(hasSetTextAction()).performTextInput("golden")
        waitFor("Golden Hour (Mira Solen)")
        rule.onNodeWithText("Golden Hour (Mira Solen)").performClick()
        waitFor("Golden Hour")
        tap("Golden Hour")
        assertEquals("Golden Hour", PlayerController.currentTrack.value?.title)
        queueIs(listOf("Golden Hour"))

        // "c": 7 songs and 3 albums, shown 4 and 2 until each list is expanded.
        clear()
        search("c")
        waitFor(strings.searchResultsTitle)
        assertTrue(runCatching { scrollTo("Camino Real") }.isFailure)
        scrollTo("Glass Coast")
        rule.onAllNodesWithText(strings.actionSeeAll).onLast().performClick()
        scrollTo("Camino Real")
        assertTrue(runCatching { scrollTo("Undertow") }.isFailure)
        scrollTo(strings.actionSeeAll)
        rule.onNodeWithText(strings.actionSeeAll).performClick()
        scrollTo("Undertow")

        // An album opens its page, which lists its songs.
        scrollTo("Glass Coast")
        tap("Glass Coast")
        waitFor("Lighthouse Keeper")
        val album = NavManager.activeDetail.value!!
        assertTrue(album.isAlbum)
        assertEquals("Harbor Lights • Álbum", album.subtitle)
        assertTrue(count("Salt and Iron") > 0 && count("Undertow") > 0)
        NavManager.closeDetail()

        clear()
        search("zzz")
        waitFor("${strings.searchNoResults} \"zzz\"")
    }

    @Test
    fun eachGenreLoadsItsChartAndAFailedChartFallsBackToTheSamples() {
        rule.waitUntil(20_000) { runCatching { scrollTo("Marea Alta") }.isSuccess }
        rule.onNodeWithText("Rock").performClick()
        // Undertow is in the top chart too: the rock chart is there once Marea Alta has gone.
        rule.waitUntil(20_000) { count("Marea Alta") == 0 }
        waitFor("Undertow")
        scrollTo("Undertow")
        tap("Undertow")
        assertEquals("Undertow", PlayerController.currentTrack.value?.title)
        queueIs(listOf("Salt and Iron", "Lighthouse Keeper", "Undertow"))

        scrollTo("Electrónica")
        rule.onNodeWithText("Electrónica").performClick()
        waitFor("Midnight Grid")
        assertEquals(0, count("Salt and Iron"))

        StubServers.failHost("itunes.apple.com")
        rule.onNodeWithText("Pop").performClick()
        waitFor(SampleHits[0].title)

        // An album of the week opens its page.
        val weekly = CuratedMediaCatalog.getDailyRotatedAlbums()[0]
        scrollTo(weekly.title)
        rule.onNodeWithText(weekly.title).performClick()
        rule.waitForIdle()
        assertEquals("pl-album-${weekly.title}", NavManager.activeDetail.value?.id)
    }

    @Test
    fun aClearWithinTheDebounceLeavesTheSearchEmptyAndAStoredCopyGivesItsRowItsArtwork() {
        // Typed, then cleared before the debounce ends (what the field and its clear button call).
        model.onQueryChanged("golden")
        model.clearSearch()
        // Past both debounce windows, with time for their replies.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        rule.waitForIdle()
        assertEquals(0, count("Golden Hour (Mira Solen)"))
        assertTrue(model.searchResults.value.isEmpty())

        // A found song then saved with artwork of its own: its row shows that artwork.
        search("golden")
        waitFor(strings.searchResultsTitle)
        val song = model.searchResults.value.first { it.title == "Golden Hour" }
        runBlocking { PrismApplication.instance.repository.saveTrack(song.copy(artworkUrl = "https://covers.test/stored-golden.jpg")) }
        rule.waitUntil(20_000) { rule.waitForIdle(); StubServers.requests().any { "stored-golden" in it } }
    }

    @Test
    fun aChartAnsweringAfterAnotherGenreWasPickedIsDropped() {
        val model = model // one look-up: each one lets the main looper run
        rule.waitUntil(20_000) { rule.waitForIdle(); !model.isLoadingTrends.value }
        var before = StubServers.requests().size
        model.selectGenre(ExploreGenre.ROCK)
        while (model.trendingHits.value.any { it.album == "Top Charts · rock" }) {
            // Rock's chart answered before the main thread suspended, so it is set already: pick another genre, then
            // rock again.
            model.selectGenre(ExploreGenre.POP)
            rule.waitUntil(20_000) { rule.waitForIdle(); model.trendingHits.value.any { it.album == "Top Charts · pop" } }
            before = StubServers.requests().size
            model.selectGenre(ExploreGenre.ROCK)
        }
        // Rock's chart answers while the main thread is busy: its result waits in the looper.
        while (StubServers.requests().size == before) Thread.sleep(10)
        Thread.sleep(1500)
        model.selectGenre(ExploreGenre.ELECTRONIC)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(model.trendingHits.value.none { it.album == "Top Charts · rock" })
        waitFor("Midnight Grid")
    }
}
