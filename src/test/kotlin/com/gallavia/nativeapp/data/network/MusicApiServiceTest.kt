/*
 * These Robolectric tests cover MusicApiService's song and album search, suggestions, genre charts
 * and album tracks, served by StubServers on the iTunes and Deezer endpoints. Each test points
 * StubServers at the local servers and clears what they recorded. failHost makes one provider
 * answer with an error status, or with a 200 page that is not JSON, and teardown clears those
 * failures. The expected ids show how results merge: iTunes entries come first and Deezer entries
 * follow. Duplicates and songs without a preview are dropped.
 */
package com.gallavia.nativeapp.data.network

import com.gallavia.nativeapp.data.catalog.CoverMemoryCache
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prism.stubs.StubServers

/** The catalog jobs of MusicApiService against the iTunes and Deezer stand-ins (stubs/server/catalog.tsv). */
@RunWith(RobolectricTestRunner::class)
class MusicApiServiceTest {

    @Before
    fun setUp() {
        StubServers.point()
        StubServers.reset()
    }

    @After
    fun tearDown() = StubServers.clearFailures()

    @Test
    fun searchPutsItunesFirstDropsDuplicatesAndSongsWithoutPreview() = runBlocking {
        // "Slow Motion" has no preview anywhere; Deezer's copies of iTunes songs are duplicates.
        val mira = MusicApiService.search("Mira Solen")
        // Of the five Mira Solen songs, Slow Motion has no preview, so four remain, all with the
        // itunes- prefix.
        assertEquals(listOf("itunes-100010", "itunes-100011", "itunes-100012", "itunes-100013"), mira.map { it.id })
        assertEquals(listOf("Paper Moons", "Golden Hour", "Blue Umbrella", "Satellite Hearts"), mira.map { it.title })
        assertTrue(mira.all { it.artist == "Mira Solen" && it.streamUrl.endsWith(".wav") && it.durationSeconds > 0 })
        // "Afterglow" has a preview on Deezer only: the iTunes copy does not claim its key.
        assertEquals(
            listOf("itunes-100007", "itunes-100008", "deezer-3100009"),
            MusicApiService.search("nova arcade").map { it.id },
        )
        // A query that matches nothing in either provider yields an empty list rather than an
        // error.
        assertTrue(MusicApiService.search("no such song anywhere").isEmpty())
    }

    @Test
    fun aProviderAnsweringAnErrorLeavesTheOthersResults() = runBlocking {
        // With Deezer failing, the iTunes songs still come back, and Afterglow disappears because
        // only Deezer had its preview.
        StubServers.failHost("api.deezer.com")
        assertEquals(listOf("Pulse Drive", "Midnight Grid"), MusicApiService.search("nova arcade").map { it.title })
        StubServers.clearFailures()
        // With iTunes failing, album search returns Deezer's copies of the two albums.
        StubServers.failHost("itunes.apple.com")
        assertEquals(
            listOf("deezer-album-7200004", "deezer-album-7200005"),
            MusicApiService.searchAlbums("mira solen").map { it.id },
        )
        // A page that is not JSON makes that provider's fetcher throw.
        StubServers.failHost("itunes.apple.com", 200)
        // The second failHost switches iTunes to a 200 page that is not JSON. Its songs vanish,
        // and Deezer's three songs, no longer duplicates, all appear.
        assertEquals(listOf("deezer-3100007", "deezer-3100008", "deezer-3100009"), MusicApiService.search("nova arcade").map { it.id })
        assertEquals(
            listOf("deezer-album-7200004", "deezer-album-7200005"),
            MusicApiService.searchAlbums("mira solen").map { it.id },
        )
    }

    @Test
    fun suggestionsAreNameAndArtist() = runBlocking {
        // Each suggestion is the song title followed by the artist in parentheses.
        assertEquals(listOf("Golden Hour (Mira Solen)"), MusicApiService.fetchSearchSuggestions("golden"))
        assertEquals(
            listOf("Salt and Iron (Harbor Lights)", "Lighthouse Keeper (Harbor Lights)", "Undertow (Harbor Lights)"),
            MusicApiService.fetchSearchSuggestions("harbor lights"),
        )
    }

    @Test
    fun searchAlbumsKeepsOneCopyOfEachAlbum() = runBlocking {
        // Both providers list these two albums; only the iTunes copies are kept, with covers at
        // the 600x600bb size.
        val albums = MusicApiService.searchAlbums("mira solen")
        assertEquals(listOf("itunes-album-900004", "itunes-album-900005"), albums.map { it.id })
        assertEquals(listOf("Paper Moons", "Satellite Hearts"), albums.map { it.title })
        assertTrue(albums[0].coverUrl.endsWith("/album4/600x600bb.jpg"))
    }

    @Test
    fun trendingHitsListTheGenresSongsAndFallBackToTop() = runBlocking {
        val charts = mapOf(
            "pop" to listOf("Paper Moons", "Golden Hour", "Blue Umbrella", "Satellite Hearts", "Slow Motion"),
            "latin" to listOf("Marea Alta", "Calle del Sol", "Farol", "Camino Real", "Bailando Sola"),
            "rock" to listOf("Salt and Iron", "Lighthouse Keeper", "Undertow"),
            "electronic" to listOf("Pulse Drive", "Midnight Grid", "Afterglow"),
        )
        for ((genre, titles) in charts) {
            // The genre is the assertion message, so a failure names the chart.
            assertEquals(genre, titles, MusicApiService.fetchTrendingHits(genre).map { it.title })
        }
        // Chart entries carry hit- ids, and their album field is "Top Charts · " followed by the
        // genre.
        val rock = MusicApiService.fetchTrendingHits("rock").first()
        assertEquals("hit-100004", rock.id)
        assertEquals("Harbor Lights", rock.artist)
        assertEquals("Top Charts · rock", rock.album)
        // An unknown genre falls back to the top chart, which has 16 songs.
        assertEquals(16, MusicApiService.fetchTrendingHits("jazz").size)
    }

    @Test
    fun albumTracksComeFromBothProvidersAndTheCoverIsCached() = runBlocking {
        // Without an album id both providers are asked, giving three iTunes tracks then three
        // Deezer tracks. The cover is cached under the lowercased title and artist joined by a
        // space.
        val (cover, tracks) = MusicApiService.fetchAlbumTracks("Glass Coast", "Harbor Lights")
        assertEquals(
            listOf("itunes-100004", "itunes-100005", "itunes-100006", "deezer-3100004", "deezer-3100005", "deezer-3100006"),
            tracks.map { it.id },
        )
        assertTrue(cover!!.endsWith("/album2/600x600bb.jpg"))
        assertEquals(cover, CoverMemoryCache.get("glass coast harbor lights"))

        // With a Deezer album id, the tracks come from that album and the cover is Deezer's
        // 1000x1000 image.
        val (deezerCover, deezerTracks) = MusicApiService.fetchAlbumTracks("Neon Static", "Nova Arcade", "deezer-album-7200003")
        assertEquals(listOf("Pulse Drive", "Midnight Grid", "Afterglow"), deezerTracks.map { it.title })
        assertTrue(deezerCover!!.endsWith("/album3/1000x1000-000000-80-0-0.jpg"))
        // An unknown album with no artist gives an empty track list.
        assertTrue(MusicApiService.fetchAlbumTracks("No Such Album").second.isEmpty())
    }
}
