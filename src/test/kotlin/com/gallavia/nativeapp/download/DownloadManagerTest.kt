/*
 * Tests DownloadManager against a test WorkManager and StubServers. Enqueued songs stay Queued
 * until the test driver meets their constraints. They then move through Downloading to Completed,
 * leaving a music file, artwork, lyrics and an offline row. A song with no source ends Failed, and
 * a cancelled one leaves no file. setUp starts WorkManager for the test and clears
 * DownloadManager's singleton, so app.downloadManager builds a manager for this test's
 * application. waitUntil polls a condition and idles the main looper each pass, so work posted to
 * the main thread runs between checks.
 */
package com.gallavia.nativeapp.download

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.model.Track
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prism.stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    /**
     * A getter, so each test uses the application Robolectric created for it.
     */
    private val app get() = PrismApplication.instance
    private lateinit var manager: DownloadManager

    private fun song(n: Int, title: String, artist: String, album: String, seconds: Long) = Track(
        id = "song$n", title = title, artist = artist, album = album, durationSeconds = seconds,
        artworkUrl = "https://is1-ssl.mzstatic.com/image/thumb/Music/song$n/300x300bb.jpg"
    )

    @Before
    fun setUp() {
        StubServers.point()
        StubServers.reset()
        // WorkManager for tests, as a host would start it; constraints are met through the TestDriver.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(Executors.newFixedThreadPool(2)).build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS
        )
        // The singleton outlives the application of an earlier test in this JVM.
        DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Read after INSTANCE is cleared, so a new manager is created here.
        manager = app.downloadManager
    }

    private fun startWork(trackId: String) {
        // Each song's work is unique under "download_<id>". single() fails if enqueueing produced
        // no entry or several.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download_$trackId").get().single().id
        // Until this call the enqueued work does not run, which is why the first state seen is
        // Queued.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    }

    /**
     * step runs on every pass, so a caller can sample passing states. The 2 ms sleep gives the
     * worker threads time, and the 30-second limit turns a hang into a named failure.
     */
    private fun waitUntil(what: String, step: () -> Unit = {}, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            step()
            Thread.sleep(2)
        }
    }

    @Test
    fun downloadsSongsWithStatesFilesAndOfflineRows() {
        val songs = listOf(song(4, "Salt and Iron", "Harbor Lights", "Glass Coast", 245), song(10, "Paper Moons", "Mira Solen", "Paper Moons", 193))
        manager.enqueueBatch(songs)
        assertEquals(DownloadState.Queued("song4"), manager.downloadStates.value["song4"])

        // Progress is sampled only for song4, and only while it is in the Downloading state.
        val progress = mutableListOf<Int>()
        songs.forEach { startWork(it.id) }
        waitUntil("both downloads", step = {
            (manager.downloadStates.value["song4"] as? DownloadState.Downloading)?.let { progress.add(it.progress) }
        }) { songs.all { manager.downloadStates.value[it.id] is DownloadState.Completed } }

        // The list must be non-empty and never decrease: [12, 40, 40, 100] passes, [40, 12] fails.
        // The message shows what was seen.
        assertTrue("progress seen: $progress", progress.isNotEmpty() && progress.zipWithNext().all { (a, b) -> a <= b })
        songs.forEach { s ->
            val done = manager.downloadStates.value[s.id] as DownloadState.Completed
            // Music files go to filesDir/prism_music/<id>.prism, and Completed carries that
            // absolute path.
            assertEquals(File(app.filesDir, "prism_music/${s.id}.prism").absolutePath, done.localPath)
            // The file must exceed 50,000 bytes.
            assertTrue(File(done.localPath).length() > 50_000)
            assertTrue(File(done.artworkPath!!).length() > 0)
            assertTrue(app.repository.isTrackDownloaded(s.id))
        }
        // Lyrics can appear after the Completed state, hence a separate wait. Only song4's file is
        // checked.
        waitUntil("lyrics beside the download") { File(app.filesDir, "prism_lyrics/song4.lrc").exists() }
        val offline = runBlocking { app.repository.offlineTracksFlow.first() }
        assertEquals(setOf("song4", "song10"), offline.map { it.id }.toSet())
        // The 245 seconds from the enqueued Track must reach the offline row unchanged.
        assertEquals(245L, offline.first { it.id == "song4" }.durationSeconds)

        // A deleted download stays gone when the next download reports.
        runBlocking { manager.deleteDownload("song4") }
        // The completion of song7 must not bring back the entry of song4, which was deleted above.
        manager.enqueueDownload(song(7, "Pulse Drive", "Nova Arcade", "Neon Static", 204))
        startWork("song7")
        waitUntil("the next download") { manager.downloadStates.value["song7"] is DownloadState.Completed }
        assertFalse(manager.downloadStates.value.containsKey("song4"))
    }

    @Test
    fun songWithoutSourceEndsFailed() {
        // Another song's download, whose id begins with this one's, is not taken for it.
        File(app.filesDir, "prism_music").mkdirs()
        // 60,000 bytes is more than the 50,000-byte size checked elsewhere, and the name starts
        // with "nowhere". The song must still fail, and this file must survive.
        val other = File(app.filesDir, "prism_music/nowhere2.prism").apply { writeBytes(ByteArray(60_000) { 1 }) }
        manager.enqueueDownload(Track(id = "nowhere", title = "Qwxz Unheard Of", artist = "Nobody Known"))
        startWork("nowhere")
        waitUntil("failure") { manager.downloadStates.value["nowhere"] is DownloadState.Failed }

        // The Spanish failure text is compared exactly.
        assertEquals("No se pudo descargar el archivo de audio", (manager.downloadStates.value["nowhere"] as DownloadState.Failed).message)
        assertFalse(File(app.filesDir, "prism_music/nowhere.prism").exists())
        assertTrue(other.exists())
    }

    @Test
    fun cancelledDownloadLeavesNoFile() {
        manager.enqueueDownload(song(7, "Pulse Drive", "Nova Arcade", "Neon Static", 204))
        // Cancelled before startWork, so the worker never ran.
        manager.cancelDownload("song7")
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download_song7").get().single()

        assertEquals(WorkInfo.State.CANCELLED, info.state)
        // The main looper is idled so the cancellation reaches downloadStates before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(manager.downloadStates.value.containsKey("song7"))
        assertFalse(File(app.filesDir, "prism_music/song7.prism").exists())
    }
}
