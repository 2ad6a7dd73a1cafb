/*
 * Holds lazily built repositories and managers shared across the app and supplies Coil's image
 * loader. On start it sets the global instance and initializes locale, auth and cloud sync in that
 * order. It then launches two background IO jobs: a full cloud sync when already logged in, and
 * extractor engine setup followed by deletion of curated playlists. Both jobs run in standalone
 * coroutine scopes not tied to any component's lifecycle.
 */
package com.gallavia.nativeapp

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.gallavia.nativeapp.data.auth.AuthManager
import com.gallavia.nativeapp.data.network.OutsideHosts
import com.gallavia.nativeapp.data.repository.LyricsRepository
import com.gallavia.nativeapp.data.repository.PrismRepository
import com.gallavia.nativeapp.data.settings.AppLocaleManager
import com.gallavia.nativeapp.data.settings.SettingsManager
import com.gallavia.nativeapp.data.sync.CloudSyncManager
import com.gallavia.nativeapp.download.DownloadManager
import com.gallavia.nativeapp.download.NativeExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class PrismApplication : Application(), ImageLoaderFactory {
    /**
     * Each lazy value is built on first access and then reused for the life of the process.
     */
    val repository: PrismRepository by lazy { PrismRepository(this) }
    val lyricsRepository: LyricsRepository by lazy { LyricsRepository(this) }
    val downloadManager: DownloadManager by lazy { DownloadManager.getInstance(this) }
    val settingsManager: SettingsManager by lazy { SettingsManager.getInstance(this) }

    // Covers load through the same outside-host setting as every other call.
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient { OkHttpClient.Builder().addInterceptor(OutsideHosts.interceptor).build() }
        .build()

    override fun onCreate() {
        super.onCreate()
        // Assigned first so instance can be read during the init calls below.
        instance = this

        AppLocaleManager.init(this)
        AuthManager.init(this)
        CloudSyncManager.init(this)
        // Read after AuthManager.init, so the logged-in check depends on that call having run; any
        // exception from the sync is discarded without logging.
        if (AuthManager.isLoggedIn) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    CloudSyncManager.syncAll(this@PrismApplication)
                } catch (_: Exception) {}
            }
        }

        // Inicializar los motores de extracción y borrar las playlists curadas
        CoroutineScope(Dispatchers.IO).launch {
            try {
                NativeExtractor.initEngines(this@PrismApplication)
                // Runs only after initEngines returns; if initEngines throws, the deletion is
                // skipped and only the message is logged.
                repository.deleteCuratedPlaylists()
            } catch (e: Exception) {
                android.util.Log.e("PrismApp", "Error inicializando motores: ${e.message}")
            }
        }
    }

    companion object {
        /**
         * Reading instance throws if done before onCreate assigns it.
         */
        lateinit var instance: PrismApplication
    }
}
