/*
 * These Robolectric tests run against the PrismRepository that the running PrismApplication
 * builds. They cover saving tracks, favourites, playlists, downloaded files, deletion and artist
 * affinity, and check each through the repository's flows and DAOs. The downloaded helper writes
 * an audio file and a cover under filesDir and records them through saveDownloadedTrack, so the
 * deletion tests can check the disk. Teardown drops the PrismDatabase singleton by reflection.
 */
package com.gallavia.nativeapp.data.repository

import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.data.local.entity.PlaylistEntity
import com.gallavia.nativeapp.model.Track
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrismRepositoryTest {
    private val app get() = PrismApplication.instance
    private lateinit var repo: PrismRepository

    /**
     * The id, title, duration and URLs all follow from n: song(3) has id song3 and lasts 203
     * seconds.
     */
    private fun song(n: Int, artist: String = "Artist $n") =
        Track(id = "song$n", title = "Song $n", artist = artist, album = "Album", durationSeconds = 200L + n, artworkUrl = "https://img/$n.jpg", streamUrl = "https://audio/$n.m4a")

    private fun ids(tracks: List<Track>) = tracks.map { it.id }

    @Before
    fun setUp() {
        repo = app.repository
    }

    // The database singleton outlives the application of this test; the next test's application (whose start-up
    // already reaches the repository) must open its own.
    @After
    fun tearDown() {
        PrismDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Writes a downloaded file of [bytes] bytes, as DownloadWorker leaves it. */
    private fun downloaded(track: Track, bytes: Int = 60_000): File = runBlocking {
        // Files go in prism_music and prism_covers under filesDir, named by track id.
        val file = File(app.filesDir, "prism_music/${track.id}.prism").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }
        val cover = File(app.filesDir, "prism_covers/${track.id}.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        repo.saveDownloadedTrack(track.id, track.title, track.artist, track.durationSeconds, file.absolutePath, cover.absolutePath, track.artworkUrl)
        file
    }

    @Test
    fun savingAgainKeepsOfflineFavouriteAndPlayCount() = runBlocking {
        val a = song(1)
        repo.saveTrack(a)
        downloaded(a)
        assertTrue(repo.toggleFavorite(a))
        repo.recordTrackPlay(a)
        repo.recordTrackPlay(a)

        // Saving a known id again, alone or in a batch, keeps the stored title, favourite,
        // download and play count; only new ids such as song2 are inserted.
        repo.saveTrack(a.copy(title = "Renamed"))
        repo.saveTracks(listOf(a.copy(title = "Renamed"), song(2)))

        val stored = repo.allTracksFlow.first().associateBy { it.id }
        assertEquals(setOf("song1", "song2"), stored.keys)
        assertEquals("Song 1", stored.getValue("song1").title)
        assertTrue(stored.getValue("song1").isFavorite && stored.getValue("song1").isDownloaded)
        assertEquals("https://audio/2.m4a", stored.getValue("song2").streamUrl)
        // Two recordTrackPlay calls leave a playCount of 2 on the stored row.
        assertEquals(2, repo.trackDao.getTrackById("song1")!!.playCount)
        assertEquals(listOf("song1"), ids(repo.offlineTracksFlow.first()))
        assertEquals(listOf("song1"), ids(repo.favoriteTracksFlow.first()))
    }

    @Test
    fun favouritesToggleAndReorder() = runBlocking {
        val tracks = (1..3).map { song(it) }
        tracks.forEach { assertTrue(repo.toggleFavorite(it)) }
        // The "favorites" id of the add-to-playlist job also marks a favourite.
        repo.addTrackToPlaylist("Favorites", song(4))
        assertEquals(setOf("song1", "song2", "song3", "song4"), ids(repo.favoriteTracksFlow.first()).toSet())

        // Toggling a current favourite returns false and unfavourites it, but the track row stays,
        // so four tracks remain.
        assertFalse(repo.toggleFavorite(song(4)))
        // The given id order becomes the order that favoriteTracksFlow emits.
        repo.reorderFavoriteTracks(listOf("song2", "song3", "song1"))
        assertEquals(listOf("song2", "song3", "song1"), ids(repo.favoriteTracksFlow.first()))
        assertEquals(4, repo.allTracksFlow.first().size)
    }

    @Test
    fun playlistEntriesAddReorderRemoveAndDelete() = runBlocking {
        val mix = repo.createPlaylist("Mix", "road trip")
        // The 2 ms sleep keeps the two playlists from being created in the same millisecond.
        Thread.sleep(2)
        val other = repo.createPlaylist("Other")
        assertTrue(mix.id.startsWith("pl-"))
        repo.renamePlaylist(mix.id, "Road Mix")
        assertEquals(listOf("Other", "Road Mix"), repo.allPlaylistsFlow.first().map { it.name })

        (1..3).forEach { repo.addTrackToPlaylist(mix.id, song(it)) }
        repo.addTrackToPlaylist(other.id, song(1))
        // The same song added twice stays once and goes to the end.
        repo.addTrackToPlaylist(mix.id, song(1))
        assertEquals(listOf("song2", "song3", "song1"), ids(repo.getOrderedTracksForPlaylistFlow(mix.id).first()))

        repo.reorderPlaylistTracks(mix.id, listOf("song3", "song1", "song2"))
        assertEquals(listOf("song3", "song1", "song2"), ids(repo.getOrderedTracksForPlaylist(mix.id)))
        // Removing song1 from Mix leaves the same song in Other.
        repo.removeTrackFromPlaylist(mix.id, "song1")
        assertEquals(listOf("song3", "song2"), ids(repo.getOrderedTracksForPlaylistFlow(mix.id).first()))
        assertEquals(listOf("song1"), ids(repo.getOrderedTracksForPlaylist(other.id)))

        // Deleting a playlist also removes its cross-reference rows but keeps the three tracks
        // themselves.
        repo.deletePlaylist(mix.id)
        assertNull(repo.getPlaylistWithTracks(mix.id))
        assertTrue(repo.playlistDao.getTracksForPlaylistCrossRefs(mix.id).isEmpty())
        assertEquals(listOf(other.id), repo.allPlaylistsWithTracksFlow.first().map { it.playlist.id })
        assertEquals(3, repo.allTracksFlow.first().size)
    }

    @Test
    fun deleteCompletelyRemovesFilesEntriesAndRow() = runBlocking {
        val a = song(1)
        val b = song(2)
        val file = downloaded(a)
        val cover = File(repo.trackDao.getTrackById(a.id)!!.localArtworkPath!!)
        val mix = repo.createPlaylist("Mix")
        repo.addTrackToPlaylist(mix.id, a)
        repo.addTrackToPlaylist(mix.id, b)

        // An unknown id must be ignored without throwing.
        repo.deleteTrackCompletely("unknown")
        // Removes the audio file, the cover, the playlist entries and the track row, while song2
        // stays in both the library and the playlist.
        repo.deleteTrackCompletely(a.id)

        assertFalse(file.exists())
        assertFalse(cover.exists())
        assertEquals(listOf("song2"), ids(repo.allTracksFlow.first()))
        assertEquals(listOf("song2"), ids(repo.getOrderedTracksForPlaylist(mix.id)))
    }

    @Test
    fun removeOfflineFileKeepsTheSong() = runBlocking {
        val a = song(1)
        val file = downloaded(a)
        assertEquals(listOf("song1"), ids(repo.getOfflineTracksList()))

        // An unknown id is ignored.
        repo.removeOfflineFile("unknown")
        // Only the file goes: the row stays, with isDownloaded false and filePath null.
        repo.removeOfflineFile(a.id)

        assertFalse(file.exists())
        assertTrue(repo.offlineTracksFlow.first().isEmpty())
        val kept = repo.allTracksFlow.first().single()
        assertFalse(kept.isDownloaded)
        assertNull(kept.filePath)
    }

    @Test
    fun topAffinityArtistsCountPlaysAndLikesNetOfUnlikes() = runBlocking {
        (1..3).forEach { repo.recordTrackPlay(song(it, "Daft Punk")) }
        repo.recordTrackPlay(song(4, "Air"))
        repo.toggleFavorite(song(5, "Air"))
        repo.recordTrackPlay(song(6, "Justice"))
        repo.toggleFavorite(song(7, "Justice"))
        repo.toggleFavorite(song(7, "Justice"))
        repo.toggleFavorite(song(8, "Nobody"))
        repo.toggleFavorite(song(8, "Nobody"))

        // Scores are plays plus likes minus unlikes: Daft Punk 3, Air 2 (one play, one like) and
        // Justice 1 (one play, a like undone). Nobody nets 0 and is left out.
        assertEquals(listOf("Daft Punk", "Air", "Justice"), repo.getTopAffinityArtists().map { it.artist })
        // The argument caps the list, so 1 keeps only the top artist.
        assertEquals(listOf("Daft Punk"), repo.getTopAffinityArtists(1).map { it.artist })
    }

    @Test
    fun curatedPlaylistsAreCleared() = runBlocking {
        repo.playlistDao.insertPlaylist(PlaylistEntity(id = "pl-hits", name = "Hits", isCurated = true))
        repo.playlistDao.insertPlaylist(PlaylistEntity(id = "pl-discover", name = "Discover", isCurated = true))
        val mine = repo.createPlaylist("Mine")

        // Only the playlists inserted with isCurated true are removed, and the user-created one
        // stays.
        repo.deleteCuratedPlaylists()

        assertEquals(listOf(mine.id), repo.allPlaylistsFlow.first().map { it.id })
    }
}
