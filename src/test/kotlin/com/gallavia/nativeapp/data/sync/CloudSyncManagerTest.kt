/*
 * Tests that library edits made through PrismRepository while signed in show up as rows on
 * StubServers' sync host. CloudSyncManager.syncAll must then rebuild the same library in a second,
 * empty database. A rejected push must be logged, and nothing may be sent while signed out or
 * while a sync is already flagged as running. freshDevice drops the database singleton and its
 * file, so one JVM can act as two devices. The cloud helper reads stored rows back as sets of
 * string tuples.
 */
package com.gallavia.nativeapp.data.sync

import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.auth.AuthResult
import com.gallavia.nativeapp.data.local.PrismDatabase
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.model.Track
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import prism.stubs.StubServers

/** Library changes through PrismRepository reach the REST stand-in, and syncAll brings them to a second device. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncManagerTest {
    /**
     * A getter, so each test reads the application Robolectric built for that test rather than one
     * held from an earlier test.
     */
    private val app get() = PrismApplication.instance

    private fun song(n: Int) = Track(id = "song$n", title = "Song $n", artist = "Artist $n", album = "Album $n",
        durationSeconds = 180L + n, artworkUrl = "https://img.example/$n.jpg", streamUrl = "https://audio.example/$n.m4a")

    /** A device with an empty database (the singleton outlives an earlier one in this JVM). */
    private fun freshDevice(): PrismRepository {
        // Clears the private static INSTANCE through reflection, and deleteDatabase removes the
        // file, so the new repository cannot see rows from an earlier device.
        PrismDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("prism_database")
        return PrismRepository(app)
    }

    /**
     * Each row becomes the named columns as strings, so a Boolean reads "true" or "false" and an
     * index reads "0". The rows go into a set, so row order is ignored.
     */
    private fun cloud(table: String, vararg columns: String) =
        StubServers.rows(table).map { row -> columns.map { row[it].toString() } }.toSet()

    @Before
    fun setUp() = runBlocking {
        // The order matters: point first, so AuthManager.init reaches the stubs; signOut drops any
        // session left behind; reset last, so the requests made by init and sign-out are not in
        // the log the tests inspect.
        StubServers.point()
        AuthManager.init(app)
        AuthManager.signOut()
        StubServers.reset()
    }

    /** Signed out, the next test's application starts no sync of its own. */
    @After
    fun tearDown() = runBlocking { AuthManager.signOut() }

    @Test
    fun changesReachTheCloudAndASecondDeviceGetsTheSameLibrary() = runBlocking {
        // The sign-up leaves a session, so each edit below is pushed as it is made.
        assertTrue(AuthManager.signUp("eva@example.com", "secret1", "Eva", "en") is AuthResult.Success)
        val repo = freshDevice()
        repo.saveTrack(song(1))
        repo.saveTracks(listOf(song(2), song(3), song(4)))
        assertTrue(repo.toggleFavorite(song(2)))
        // The fully deleted song4 and the playlist "Gone" must leave no cloud rows, as the sets
        // below show.
        repo.deleteTrackCompletely("song4")
        val gone = repo.createPlaylist("Gone")
        repo.deletePlaylist(gone.id)
        val mix = repo.createPlaylist("Mix")
        repo.renamePlaylist(mix.id, "Road Mix")
        listOf(1, 2, 3).forEach { repo.addTrackToPlaylist(mix.id, song(it)) }
        // song1 leaves only the playlist and stays in user_library. After the reorder, song3 has
        // order_index 0 and song2 has 1.
        repo.removeTrackFromPlaylist(mix.id, "song1")
        repo.reorderPlaylistTracks(mix.id, listOf("song3", "song2"))

        assertEquals(
            setOf(listOf("song1", "false"), listOf("song2", "true"), listOf("song3", "false")),
            cloud("user_library", "track_id", "is_favorite"),
        )
        assertEquals(setOf(listOf(mix.id, "Road Mix")), cloud("user_playlists", "id", "name"))
        assertEquals(
            setOf(listOf(mix.id, "song3", "0"), listOf(mix.id, "song2", "1")),
            cloud("user_playlist_tracks", "playlist_id", "track_id", "order_index"),
        )

        // Read from the first device before freshDevice swaps the database singleton.
        val library = repo.allTracksFlow.first().sortedBy { it.id }
        val playlists = repo.allPlaylistsFlow.first()
        // AuthManager is not reset, so the second device is signed in as the same user with an
        // empty database.
        val second = freshDevice()
        // A true result means the sync finished. The library, playlist names and playlist order
        // must then match the first device.
        assertTrue(CloudSyncManager.syncAll(app))
        assertEquals(library, second.allTracksFlow.first().sortedBy { it.id })
        assertEquals(playlists.map { it.id to it.name }, second.allPlaylistsFlow.first().map { it.id to it.name })
        assertEquals(listOf("song3", "song2"), second.getOrderedTracksForPlaylist(mix.id).map { it.id })
        // A completed sync must leave lastSyncedAt set to a positive time.
        assertTrue(CloudSyncManager.lastSyncedAt.value > 0)
    }

    @Test
    fun aChangeTheServerRejectsIsLogged() = runBlocking {
        assertTrue(AuthManager.signUp("gil@example.com", "secret1", "Gil", "en") is AuthResult.Success)
        val repo = freshDevice()
        repo.saveTrack(song(1))
        // From here every request to the sync host answers 401. toggleFavorite still returns true,
        // so the failure is only logged.
        StubServers.failHost("prism-sync.example", 401)
        assertTrue(repo.toggleFavorite(song(1)))
        // The exact log text under the tag CloudSyncManager is compared, so rewording the message
        // breaks this test.
        assertTrue(ShadowLog.getLogsForTag("CloudSyncManager").any { it.msg == "Realtime sync favorite failed: HTTP 401" })
    }

    @Test
    fun signedOutNothingIsSentAndARunningSyncIsNotStartedAgain() = runBlocking {
        // No sign-up yet: the sign-out from @Before still holds, so every edit below must stay
        // local.
        val repo = freshDevice()
        repo.saveTrack(song(1))
        assertTrue(repo.toggleFavorite(song(1)))
        val mix = repo.createPlaylist("Mix")
        repo.addTrackToPlaylist(mix.id, song(1))
        repo.reorderPlaylistTracks(mix.id, listOf("song1"))
        repo.removeTrackFromPlaylist(mix.id, "song1")
        repo.deletePlaylist(mix.id)
        repo.deleteTrackCompletely("song1")
        // Signed out, syncAll returns false.
        assertFalse(CloudSyncManager.syncAll(app))
        assertEquals(emptyList<String>(), StubServers.requests("prism-sync.example"))

        assertTrue(AuthManager.signUp("finn@example.com", "secret1", "Finn", "en") is AuthResult.Success)
        // Setting the flag directly makes it look as if a sync is already running. syncAll then
        // returns true without sending anything, and the finally clears the flag even if the
        // assertion fails.
        CloudSyncManager._isSyncing.value = true
        try {
            assertTrue(CloudSyncManager.syncAll(app))
        } finally {
            CloudSyncManager._isSyncing.value = false
        }
        // Still empty after sign-up, so neither the sign-up nor the flagged syncAll sent anything
        // to the sync host.
        assertEquals(emptyList<String>(), StubServers.requests("prism-sync.example"))
    }
}
