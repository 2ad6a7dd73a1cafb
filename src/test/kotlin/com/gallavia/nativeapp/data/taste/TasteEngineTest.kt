package com.gallavia.nativeapp.data.taste

import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.model.Track
import java.util.Calendar
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prism.stubs.StubServers

/** TasteEngine's rules on a library of several artists, against the catalog stand-ins (stubs/server/catalog.tsv). */
@RunWith(RobolectricTestRunner::class)
class TasteEngineTest {
    private val repo get() = PrismApplication.instance.repository

    private fun song(n: Int, title: String, artist: String) = Track(id = "lib$n", title = title, artist = artist)

    @Before
    fun setUp(): Unit = runBlocking {
        StubServers.point()
        StubServers.reset()
        PrismDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Mira Solen: two plays, a like and a download (4); "Feid feat. Mora": two plays (2);
        // Harbor Lights: one play (1); Nova Arcade: a like taken back (0, left out).
        val mira = song(1, "Paper Moons", "Mira Solen")
        repeat(2) { repo.recordTrackPlay(mira) }
        repo.toggleFavorite(mira)
        repo.saveDownloadedTrack("lib2", "Golden Hour", "Mira Solen", 201, "/nowhere/lib2.prism", null, null)
        repeat(2) { repo.recordTrackPlay(song(3, "Ola", "Feid feat. Mora")) }
        repo.recordTrackPlay(song(4, "Undertow", "Harbor Lights"))
        val nova = song(5, "Pulse Drive", "Nova Arcade")
        repo.toggleFavorite(nova)
        repo.toggleFavorite(nova)
    }

    @Test
    fun recommendedArtistsPutAffinityFirstThenItsClusterThenThePopularOnes() = runBlocking {
        val fromTaste = listOf("Mira Solen", "Feid", "Harbor Lights")
        // Feid's cluster fills up to limit - 2; the popular catalog of the day takes the last two places.
        val cluster = listOf("Bad Bunny", "Karol G", "Rauw Alejandro", "Myke Towers", "Mora")
        val popular = TasteEngine.generateDynamicPopularArtists(20).map { it.name }.filter { it !in fromTaste + cluster }.take(2)
        assertEquals(fromTaste + cluster + popular, TasteEngine.getRecommendedArtists(10).map { it.name })
    }

    @Test
    fun dailyMixTakesTopArtistsThenTheChartWithoutRepeatsOrDownloadedSongs() = runBlocking {
        // Four songs at most for each of the three top artists ("Feid feat. Mora" finds none), then the
        // first 15 of the chart; Golden Hour is downloaded, and a song already in the mix is not added again.
        val beforeShuffle = listOf(
            "Paper Moons", "Blue Umbrella", "Satellite Hearts", "Salt and Iron", "Lighthouse Keeper", "Undertow",
            "Marea Alta", "Calle del Sol", "Farol", "Pulse Drive", "Midnight Grid", "Afterglow", "Slow Motion", "Camino Real",
        )
        val seed = Calendar.getInstance().get(Calendar.DAY_OF_YEAR).toLong()
        assertEquals(beforeShuffle.shuffled(Random(seed)), TasteEngine.getDailyMix().map { it.title })
    }
}
