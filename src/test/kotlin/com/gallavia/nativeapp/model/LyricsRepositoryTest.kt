/*
 * Tests LyricsRepository.getLyrics against the lrclib.net stub. Synced lyrics are parsed and their
 * raw LRC is saved to prism_lyrics/<id>.lrc; plain lyrics are saved as their text. Instrumental
 * and unknown songs leave no file, and a miss on the direct lookup falls back to search. Each test
 * resets StubServers, and @After clears any failHost, so the next test starts with every host
 * answering.
 */
package com.gallavia.nativeapp.model

import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.repository.LyricsRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prism.stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class LyricsRepositoryTest {
    private val app get() = PrismApplication.instance
    /**
     * Path where a song's lyrics are saved under filesDir.
     */
    private fun lrc(id: String) = File(app.filesDir, "prism_lyrics/$id.lrc")

    @Before
    fun setUp() {
        StubServers.point()
        StubServers.reset()
    }

    @After
    fun tearDown() = StubServers.clearFailures()

    @Test
    fun syncedLyricsAreSavedAndServedWithoutNetworkNextTime() = runBlocking {
        // Album and duration are given here; the later calls omit them.
        val data = app.lyricsRepository.getLyrics("t1", "Marea Alta", "Luna Verde", "Noches de Cobre", 212)!!

        assertTrue(data.isSynced)
        assertEquals(LyricLine(1_000, "Sube la marea alta"), data.lines.first())
        // The file keeps the raw LRC, tags included, rather than the parsed lines.
        assertTrue(lrc("t1").readText().startsWith("[ar:Luna Verde]"))

        // From here lrclib.net fails, so the next two results cannot come from the network.
        StubServers.failHost("lrclib.net")
        val again = app.lyricsRepository.getLyrics("t1", "Marea Alta", "Luna Verde")!!
        // A separately built LyricsRepository must still return the same lines, so the saved file
        // is enough to serve them.
        val fromFile = LyricsRepository(app).getLyrics("t1", "Marea Alta", "Luna Verde")!!
        assertEquals(data.lines, again.lines)
        assertEquals(data.lines, fromFile.lines)
    }

    @Test
    fun plainInstrumentalAndMissingLyrics() = runBlocking {
        val plain = app.lyricsRepository.getLyrics("t6", "Undertow", "Harbor Lights", "Glass Coast", 262)!!
        assertFalse(plain.isSynced)
        assertTrue(plain.plainLyrics.isNotBlank())
        // Plain lyrics are written to the .lrc file exactly as returned.
        assertEquals(plain.plainLyrics, lrc("t6").readText())

        val instrumental = app.lyricsRepository.getLyrics("t8", "Midnight Grid", "Nova Arcade", "Neon Static", 276)!!
        assertTrue(instrumental.isInstrumental)
        assertFalse(lrc("t8").exists())

        // An unknown song returns null and writes no file.
        assertNull(app.lyricsRepository.getLyrics("t16", "Bailando Sola", "Los Faroles", "Camino Real", 199))
        assertFalse(lrc("t16").exists())
    }

    @Test
    fun searchFallbackWhenTheDirectLookupMisses() = runBlocking {
        // lrclib's /get knows no such album, so the song is found through /search.
        val data = app.lyricsRepository.getLyrics("t2", "Calle del Sol", "Luna Verde", "En Vivo", 198)!!
        assertEquals(LyricLine(800, "En la calle del sol"), data.lines.first())
        // The request log proves the result came through the search endpoint.
        assertTrue(StubServers.requests("lrclib.net").any { it.contains("/api/search") })
    }
}
